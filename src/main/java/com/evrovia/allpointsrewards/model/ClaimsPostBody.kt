/*
 * Carries the location values sent as the JSON body of each claim request.
 */
package com.evrovia.allpointsrewards.model

data class ClaimsPostBody(val latitude: String?, val longitude: String?, val accuracy: String?)
