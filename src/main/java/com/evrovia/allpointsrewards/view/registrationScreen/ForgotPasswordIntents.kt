/*
 * Builds the intent that opens ForgotPasswordActivity, carrying a possibly null email under the
 * "validEmail" extra.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Context
import android.content.Intent

fun Context.createForgotPasswordIntent(email: String?): Intent {
    return Intent(this, ForgotPasswordActivity::class.java)
        .putExtra("validEmail", email)
}
