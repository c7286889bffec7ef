/*
 * Request body for fetching rewards: callers supply location, login, retailer and device ids,
 * while defaults add zero miles, the running device's OS release and manufacturer-plus-model, and
 * the app retailer id.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

data class GetRewardsBody (
    val Latitude: String?,
    val Longitude: String?,
    val LoginId: String,
    val ProgramRetailerId: String,
    val DeviceId: String?,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = "${Build.MANUFACTURER} ${Build.MODEL}",
    val OSType: String = "Android",
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String? = AppConstants.APP_RETAILER_ID,
    val AuthKey: String = "YOUR_AUTH_KEY"
)
