/*
 * Carries the request fields for looking up a place's details by its own id or Google place ids,
 * with device and app fields defaulted.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants

/**
 * The five id fields have no defaults, so each must be passed explicitly, even if null.
 */
data class GetPlaceDetailsBody(
    val PlaceId: String?,
    val GooglePlaceId:String?,
    val GooglePlaceReferenceId:String?,
    val LoginId:String?,
    val DeviceId:String?,
    val AppVersion:String ="5.8.12",
    val AppRetailerId: String? = AppConstants.APP_RETAILER_ID,
    val Miles:String="0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER+" "+ Build.MODEL,
    val OSType: String ="Android",
    val AuthKey: String = "YOUR_AUTH_KEY"
)
