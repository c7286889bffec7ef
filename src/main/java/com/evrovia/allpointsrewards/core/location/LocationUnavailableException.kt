/*
 * The error getLocation signals when lastLocation yields no location.
 */
package com.evrovia.allpointsrewards.core.location

class LocationUnavailableException: Exception()
