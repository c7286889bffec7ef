/*
 * The help screen: a WebViewActivity opened with the help title and the HelpLinkUrl address. When
 * created, it logs a select-content analytics event that names the help screen.
 */
package com.evrovia.allpointsrewards.view.helpScreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R

/**
 * The help page: the web view screen opened on HelpLinkUrl, whose query parameters it fills in.
 */
class HelpActivity : WebViewActivity() {

    companion object {
        /**
         * The title and webUrl extras carry the page's heading and address.
         */
        fun start(activity: Activity) = activity.startActivity(Intent(activity, HelpActivity::class.java)
                .putExtra("title", activity.getString(R.string.help))
                .putExtra("webUrl", activity.getString(R.string.HelpLinkUrl)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged on every creation, including recreation after a configuration change.
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                Bundle().apply { putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.help) })
    }
}
