/*
 * Entry screen with no layout of its own. It calls sendSilent and then opens the dashboard if the
 * AppPreferences flag is set, or onboarding if it is not. It finishes itself in both cases.
 */
package com.evrovia.allpointsrewards.view

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.mixpanel.sendSilent
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.onboardingScreen.OnboardingActivity
import com.evrovia.riiser.R

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sendSilent()

        if (AppPreferences.isAppInformationShown(this)) {
            launchDashboard()
        } else {
            launchOnboarding()
        }
    }

    override fun onStart() {
        super.onStart()
        showRootWarning()
    }

    private fun launchDashboard() {
        // The three flags start the dashboard on a cleared task, so pressing back does not return
        // to this screen.
        startActivity(
            Intent(this, MyDashboardScreen::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        finish()
        // Zero animations make the switch instant.
        overridePendingTransition(0, 0)
    }

    private fun launchOnboarding() {
        startActivity(Intent(this, OnboardingActivity::class.java))
        // Finishing here keeps the splash screen out of the back stack.
        finish()
        overridePendingTransition(
            R.anim.fade_activity_in,
            R.anim.fade_activity_out
        )
    }
}
