/*
 * A card with an id and name whose availability is the enabled flag, true by default.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class PayCard2(val cardId: Int, val cardName: String, private val enabled: Boolean = true) : AvailableItem {
    override fun isAvailable() = enabled
}
