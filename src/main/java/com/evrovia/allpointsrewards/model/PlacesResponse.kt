/*
 * Result of a places lookup: error fields from OniErrorInterface, a city center and place details,
 * all nullable.
 */
package com.evrovia.allpointsrewards.model

data class PlacesResponse (
        override val ErrorCode: String? = null,
        override val ErrorMessage: String? = null,
        val response: ModelResponse.RESPONSE? = null,
        val CityCenter: CityCenter? = null,
        val Places: List<PlaceDetailsResponse>? = null
) : OniErrorInterface
