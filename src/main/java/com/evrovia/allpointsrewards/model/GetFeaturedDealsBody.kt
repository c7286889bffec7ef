/*
 * Carries the request fields for fetching featured deals, with device, OS and app values filled in
 * by default from Android build info.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * Location and identity fields are nullable, while every other field has a default; Miles is text,
 * defaulting to "0".
 */
data class GetFeaturedDealsBody(
    val Latitude: String? = null,
    val Longitude: String? = null,
    val LoginId:String?=null,
    val DeviceId:String?=null,
    val Miles:String="0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER+" "+Build.MODEL,
    val OSType: String ="Android",
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String = AppConstants.APP_RETAILER_ID,
    val AuthKey: String = "YOUR_AUTH_KEY"
)
