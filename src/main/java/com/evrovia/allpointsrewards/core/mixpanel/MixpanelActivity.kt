/*
 * Base activity that records launch and notification-click analytics when created. onCreate first
 * reports any notification click carried by the launching intent. Then, while enabled is set, it
 * sends AppLaunch, logs the Firebase APP_OPEN event and clears the flag.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.view.getStringExtra
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

open class MixpanelActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleNotificationIntent(intent)

        if (enabled) {
            Event.AppLaunch.send(this)
            AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
            // Clearing enabled stops later onCreate calls from logging another launch until
            // something sets it back.
            enabled = false
        }
    }

    private fun handleNotificationIntent(intent: Intent?) {
        intent?.let { it ->
            if (it.getBooleanExtra("fromNotificationClick", false)) {
                // Resetting the flag on this Intent object keeps a later pass over it from
                // reporting the same click twice.
                it.putExtra("fromNotificationClick", false)
                val dealId = getStringExtra(it, "dealId")
                val rewardId = getStringExtra(it, "rewardId")
                val placeId = getStringExtra(it, "placeId")
                val navigateToDashboard = it.getBooleanExtra("navigateToDashboard", false)
                // Takes the first id present in the order deal, reward, place, then dashboard. An
                // intent with both dealId and placeId reports dealOffer with the deal id, and one
                // with none still sends the event with a null type and id.
                val pair = when {
                    dealId != null -> EventValues.dealOffer to dealId
                    rewardId != null -> EventValues.rewardOffer to rewardId
                    placeId != null -> EventValues.placeDetail to placeId
                    navigateToDashboard -> EventValues.dashboard to null
                    else -> null to null
                }
                val (itemType, itemId) = pair
                Event.PushNotificationClicked.sendWithProperties(this, mapOf(
                        MixpanelKeys.itemId to itemId,
                        MixpanelKeys.itemType to itemType,
                        MixpanelKeys.title to getStringExtra(it, "notificationTitle"),
                        MixpanelKeys.message to getStringExtra(it, "notificationMessage")
                ))
            }
        }
    }
}
