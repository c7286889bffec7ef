/*
 * Carries the fields of a dashboard-notifications request body, field names kept exactly as
 * written, with only LoginId and AppRetailerId nullable.
 */
package com.evrovia.allpointsrewards.model

/**
 * None of the fourteen properties has a default, so every caller must pass all of them; the
 * generated equals, hashCode and copy use every one.
 */
data class GetDashboardNotificationsPostBody(
    val LoginId: String?,
    val OSResolutionType: String,
    val requestUrl: String,
    val responseClassName: String,
    val AppRetailerId: String?,
    val AppVersion: String,
    val AuthKey: String,
    val DeviceId: String,
    val Miles: String,
    val ModelNumber: String,
    val OSVersion: String,
    val OSType: String,
    val Latitude:String,
    val Longitude:String
)
