package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Action that does nothing when invoked.
 */
object DoNothingActionTwo: () -> Unit {
    /**
     * Has no side effects, so invoking it any number of times changes nothing.
     */
    override fun invoke() = doNothing()
}

private fun doNothing() = Unit
