/*
 * Carries login, device and coordinates, plus app and device fields, for a place master category
 * request.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * Callers pass only the first four values; OS version and model are read from the running device
 * when each instance is built.
 */
data class GetPlacesMasterCategoriesBody(
    val LoginId: String?,
    val DeviceId: String?,
    val Latitude: Double?,
    val Longitude: Double?,
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String? = AppConstants.APP_RETAILER_ID,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER + " " + Build.MODEL,
    val OSType: String = "Android",
    val AuthKey: String = "YOUR_AUTH_KEY"
)
