/*
 * Available only when value is set and within 1..64: null or 0 gives false, 64 gives true.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class Quantity(var value: Int? = null) : AvailableItem {
    override fun isAvailable() = value?.let { it in 1..64 } ?: false
}
