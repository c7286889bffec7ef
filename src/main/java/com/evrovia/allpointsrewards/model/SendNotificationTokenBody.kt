/*
 * Request body for registering a device's push token. Callers supply the login, device id and
 * token, while defaults fill in the OS version, the maker and model, fixed app fields and the
 * retailer id.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build

import com.evrovia.allpointsrewards.core.config2.AppConstants

internal data class SendNotificationTokenBody(
        val LoginId: String?,
        val DeviceId: String,
        val DeviceToken: String,
        val Miles: String = "0",
        val OSVersion: String = Build.VERSION.RELEASE,
        val ModelNumber: String = Build.MANUFACTURER + " " + Build.MODEL,
        val OSType: String = "Android",
        val AppVersion: String = "5.8.12",
        val AppRetailerId: String? = AppConstants.APP_RETAILER_ID,
        val AuthKey: String = "AUTH_KEY_PLACEHOLDER"
)
