/*
 * Builds intents for RegisterActivity, or bypasses registration for a logged-in user. The variants
 * differ in the extras they set: showSkipKey, the follow-up intent under Intent.EXTRA_INTENT, and
 * skipStartsNextIntent, which RegisterFragment reads.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen

fun Context.createRegisterSkipIntent(): Intent {
    return Intent(this, RegisterActivity::class.java)
//            This puts showSkipKey = true to Intent
        .putExtra("showSkipKey", true)
        .putExtra(Intent.EXTRA_INTENT, Intent(this, MyDashboardScreen::class.java))
        .putExtra("skipStartsNextIntent", true)
}

// MAIN INTENT CREATION
fun Context.createRegisterIntent(nextIntent: Intent?): Intent {
    // A non-null nextIntent plus a logged-in user returns that intent directly. A null nextIntent
    // always leads to RegisterActivity.
    return if (nextIntent == null || !AppPreferences.isLoggedIn(this)) {
        Intent(this, RegisterActivity::class.java)
            .putExtra(Intent.EXTRA_INTENT, nextIntent)
    } else nextIntent
}

/**
 * On the bypass path, putExtra adds showSkipKey to the caller's own nextIntent object.
 */
fun Context.createRegisterIntentWithSkip(nextIntent: Intent? = null): Intent =
    createRegisterIntent(nextIntent).putExtra("showSkipKey", true)
