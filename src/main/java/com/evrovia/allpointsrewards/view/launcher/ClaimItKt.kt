package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.model.DetailsRowInterface
import com.evrovia.allpointsrewards.view.observableUtil.showMessageDialog
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.riiser.R

/**
 * Opens the claim screen of a deal or reward when the device is within the store radius (through
 * registration first when login is required); otherwise tells the user to be at the store.
 */
fun DetailsRowInterface.claimIt(activity: Activity, claimIntent: Intent, loginRequired: Boolean, claimability: DealClaimability) {
    if (claimability.IsDeviceWithinStoreRadius == true)
        activity.startActivity(if (loginRequired) activity.createRegisterIntent(claimIntent) else claimIntent)
    else
        activity.showMessageDialog(activity.getString(R.string.you_must_be_at_the_store_message), {})
}
