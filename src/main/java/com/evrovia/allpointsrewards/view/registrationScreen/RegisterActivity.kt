/*
 * Hosts the registration layout, sets up its toolbar, logs a Firebase SELECT_CONTENT event naming
 * the registration screen, and shows the root warning on every start. When a child screen started
 * with getActivityId() returns any result other than BackPressed, this activity calls
 * finishWithResult with that code and data. A BackPressed result leaves it open.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.view.finishWithResult
import com.evrovia.allpointsrewards.view.getActivityId
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.showRootWarning
import com.evrovia.riiser.R

class RegisterActivity : AppCompatActivity(){

    private val toolbarMixin = ToolbarMixin(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.register_activity)
        toolbarMixin.setupToolbar {
            // The Up arrow shows only when the showSkipKey extra is false; a missing extra
            // defaults to true, which hides it.
            setDisplayHomeAsUpEnabled(intent.getBooleanExtra("showSkipKey", true).not())
            title = getString(R.string.app_name)
        }
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT,
            Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.registration)
            }
        )
    }
    
    override fun onStart() {
        super.onStart()
        showRootWarning()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) = with(result) {
        super.onActivityResult(requestCode, resultCode, result)
        when (requestCode) {
            getActivityId() -> {
                // Result codes are enum ordinals, and BackPressed is 0, the same value as
                // Activity.RESULT_CANCELED.
                if (resultCode != RegisterActivityResult.BackPressed.ordinal) {
                    // The login or sign-up screen has already started this activity's
                    // Intent.EXTRA_INTENT, so it is not started a second time here.
                    finishWithResult(null, resultCode, result)
                    // Passing 0 for both animations finishes without a transition.
                    overridePendingTransition(0, 0)
                }
            }

            else -> Unit
        }
    }
}
