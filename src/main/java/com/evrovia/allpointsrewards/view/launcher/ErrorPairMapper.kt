/*
 * Converts a parsed places response into a pair of the response and an optional error message, so
 * the data and any error reported by the server travel together as one stream item.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import io.reactivex.functions.Function

internal object ErrorPairMapper : Function<PlacesResponse, Pair<PlacesResponse, OniServiceErrorMessage?>> {
    override fun apply(placesResponse: PlacesResponse): Pair<PlacesResponse, OniServiceErrorMessage?> {
        val errorMessage = placesResponse.ErrorMessage
        val errorCode = placesResponse.ErrorCode
        return placesResponse to (
                when {
                    // A non-empty ErrorMessage takes priority over ErrorCode. For example, message
                    // "x" with code "42" yields "x", while an empty message with code "42" yields
                    // "Error Code: 42".
                    errorMessage != null && errorMessage.isNotEmpty() -> OniServiceErrorMessage(
                            errorMessage)
                    errorCode != null && errorCode.isNotEmpty() -> OniServiceErrorMessage(
                            "Error Code: " + errorCode)
                    else -> null
                })
    }
}
