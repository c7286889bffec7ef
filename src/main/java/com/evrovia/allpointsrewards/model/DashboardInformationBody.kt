/*
 * Holds the JSON request body posted to the dashboard endpoint, pairing user and retailer
 * identifiers with app, auth and device details.
 */
package com.evrovia.allpointsrewards.model

data class DashboardInformationBody(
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
    val OSType: String
)
