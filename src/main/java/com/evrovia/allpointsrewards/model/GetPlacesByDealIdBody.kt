/*
 * Request fields for finding places tied to one deal: callers pass the deal, device, login,
 * partner and location values, and defaults fill in the rest.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * ModelNumber joins Build.MANUFACTURER and Build.MODEL with one space.
 */
data class GetPlacesByDealIdBody(
    val DealId: String?,
    val DeviceId: String,
    val LoginId: String?,
    val PartnerRetailerName: String?,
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
