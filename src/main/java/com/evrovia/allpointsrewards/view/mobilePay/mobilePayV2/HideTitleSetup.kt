package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Sets up the action bar with an empty title.
 */
internal object HideTitleSetup : (android.support.v7.app.ActionBar) -> Unit {
    override fun invoke(actionBar: android.support.v7.app.ActionBar) = configureActionBar(actionBar)
}

/**
 * Both calls run in this order on the given action bar on every invoke.
 */
private fun configureActionBar(actionBar: android.support.v7.app.ActionBar) {
    actionBar.setDisplayHomeAsUpEnabled(true)
    actionBar.setTitle("")
}
