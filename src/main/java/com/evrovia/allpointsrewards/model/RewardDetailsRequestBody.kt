/*
 * Carries the values sent to request one reward's details, as a plain immutable data holder.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build

/**
 * Defaults are evaluated on each construction from android.os.Build, so OSVersion and ModelNumber
 * describe the running device unless passed in; ModelNumber joins manufacturer and model with one
 * space.
 */
data class RewardDetailsRequestBody(
    val RewardId: String?,
    val InfoId: String?,
    val LoyaltyConsumerId: String?,
    val BrandedApp_Id: String?,
    val DeviceLatitude: String?,
    val DeviceLongitude: String?,
    val GPSAccuracyInFeet: String?,
    val RewardEarnedId: String?,
    val Miles: String = "0",
    val OSVersion: String = Build.VERSION.RELEASE,
    val ModelNumber: String = Build.MANUFACTURER + " " + Build.MODEL,
    val OSType: String = "Android",
    val Latitude: String?,
    val Longitude: String?,
    val LoginId: String?,
    val DeviceId: String?,
    val AppVersion: String = "5.8.12",
    val AppRetailerId: String?,
    val AuthKey: String = "YOUR_AUTH_KEY",
)
