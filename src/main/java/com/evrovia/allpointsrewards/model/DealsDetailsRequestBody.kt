package com.evrovia.allpointsrewards.model

import android.os.Build

import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * Data for building the deal details server request
 */
data class DealsDetailsRequestBody(
    val DealId: String?,
    val GPSAccuracyInFeet: String?,
    val DeviceLatitude: String?,
    val DeviceLongitude: String?,
    val Latitude: String?,
    val Longitude: String?,
    val LoginId: String?,
    val DeviceId: String?,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER + " " + Build.MODEL,
    val OSType: String = "Android",
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String? = AppConstants.APP_RETAILER_ID,
    val AuthKey: String = "AUTH_KEY_PLACEHOLDER"
)
