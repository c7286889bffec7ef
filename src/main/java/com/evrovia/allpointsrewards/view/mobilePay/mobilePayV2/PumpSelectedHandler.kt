/*
 * Function that accepts a pump number and returns Unit without using it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Ignores the selected pump.
 */
internal object PumpSelectedHandler : (Int) -> Unit {
    override fun invoke(pump: Int) = selectPump(pump)
}

private fun selectPump(pump: Int) = Unit
