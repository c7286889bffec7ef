/*
 * Pay card holding a mutable store list and an index; it is available once the list is non-empty.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class LocationListItem(var locations: ArrayList<StoreLocation> = arrayListOf(),
                       var index: Int = 0) : AvailableItem {
    override fun isAvailable() = locations.isNotEmpty()
}
