/*
 * Holds a deals-by-category request where the caller supplies category, coordinates, login and
 * device, while device and app details default from the running Android build and AppConstants.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * Defaults are evaluated per construction; ModelNumber joins manufacturer and model with one
 * space, so "Google" and "Pixel 7" give "Google Pixel 7", and Miles defaults to "0".
 */
data class GetDealsByCategoryBody(
    val CategoryId: String?,
    val Latitude: String?,
    val Longitude: String?,
    val LoginId: String?,
    val DeviceId: String?,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER+" "+Build.MODEL,
    val OSType: String = "Android",
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String? = AppConstants.APP_RETAILER_ID,
    val AuthKey: String = "YOUR_AUTH_KEY"
)
