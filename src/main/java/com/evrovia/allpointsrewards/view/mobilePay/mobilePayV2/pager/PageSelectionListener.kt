/*
 * Lets a caller set the current page and observe page changes.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

interface PageSelectionListener {
    fun setCurrentPage(item: Int?)
    fun setOnPageChangeListener(listener: (Int?) -> Unit)
}
