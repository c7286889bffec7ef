/*
 * The error getLocationSingle signals when fine location permission is missing.
 */
package com.evrovia.allpointsrewards.core.location

class LocationPermissionException: Exception()
