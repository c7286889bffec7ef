/*
 * Starts ParentDealActivity with the deal details under the "dealDetails" extra that the activity
 * reads, and turns off the transition animation with (0, 0).
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.app.Activity
import android.content.Intent
import com.evrovia.allpointsrewards.model.DealDetailsResponse

object ParentDealLauncher {

    fun launch(activity: Activity, dealDetails: DealDetailsResponse) {

        activity.startActivity(Intent(activity, ParentDealActivity::class.java).putExtra("dealDetails", dealDetails))
        activity.overridePendingTransition(0, 0)

    }

}
