/*
 * A nearby places list and city center, plus error fields so getOniErrorSingle can check it.
 */
package com.evrovia.allpointsrewards.model

data class PlacesNearByResponse(val Places: List<CheckInPlace>?,
                                val CityCenter: String?,
                                override val ErrorMessage: String?,
                                override val ErrorCode: String?) : OniErrorInterface
