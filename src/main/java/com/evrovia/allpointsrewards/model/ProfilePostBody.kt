/*
 * Holds the request body that ProfileService.postProfile posts. Every field is a nullable String,
 * including Latitude, Longitude and Miles, so callers must format numbers before building it.
 */
package com.evrovia.allpointsrewards.model

data class ProfilePostBody(val AppRetailerId: String?,
                            val AppVersion: String?,
                            val AuthKey: String?,
                            val ConsumerId: String?,
                            val DeviceId: String?,
                           val Latitude: String?,
                           val Longitude: String?,
                            val LoginId: String?,
                           val Miles: String?,
                            val ModelNumber: String?,
                            val OSVersion: String?,
                            val OSType: String?
                            )
