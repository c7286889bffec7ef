/*
 * Items that are AvailableItem must report available; all other items pass, and an empty list
 * passes.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

fun List<PayCard>.allValid() = all { item ->
        item.let {
            if (it is AvailableItem) it.isAvailable()
            else true
        }
}
