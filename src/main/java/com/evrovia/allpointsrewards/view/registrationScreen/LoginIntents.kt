/*
 * Builds the intent that opens LoginActivity, forwarding an optional follow-up intent under
 * Intent.EXTRA_INTENT.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Context
import android.content.Intent

fun Context.createLoginIntent(nextIntent: Intent?): Intent {
    return Intent(this, LoginActivity::class.java)
        .putExtra(Intent.EXTRA_INTENT, nextIntent)
}
