/*
 * Same request shape as the deal lookup, but keyed by RewardId and with no partner retailer name.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * Defaults such as OSVersion are read from Build each time an instance is created without them.
 */
data class GetPlacesByRewardIdBody(
    val RewardId: String?,
    val DeviceId: String,
    val LoginId: String?,
    val Latitude: String?,
    val Longitude: String?,
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String = AppConstants.APP_RETAILER_ID,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER + " " + Build.MODEL,
    val OSType: String = "Android",
    val AuthKey: String = "YOUR_AUTH_KEY"
)
