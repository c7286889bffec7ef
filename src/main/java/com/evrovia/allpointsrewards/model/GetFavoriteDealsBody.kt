/*
 * Request body for fetching a user's favorite deals: only the login and device IDs are required,
 * the coordinates may stay null, and the device details default from the Android build.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

data class GetFavoriteDealsBody(
    val LoginId: String,
    val DeviceId: String,
    val Latitude: String? = null,
    val Longitude: String? = null,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER + " " + Build.MODEL,
    val OSType: String = "Android",
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String = AppConstants.APP_RETAILER_ID,
    val AuthKey: String = "YOUR_AUTH_KEY"
)
