/*
 * Marks a pay card that reports whether it has usable content.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

interface AvailableItem : PayCard {

    fun isAvailable(): Boolean

}
