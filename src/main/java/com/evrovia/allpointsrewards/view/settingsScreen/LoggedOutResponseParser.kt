/*
 * Turns a JSON string into a ConsumerLoggedOutResponse using the shared gsonInstance. It works
 * both as an RxJava map function via apply and as a direct call to parseLoggedOutResponse.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import com.evrovia.allpointsrewards.model.ConsumerLoggedOutResponse
import com.evrovia.allpointsrewards.view.gsonInstance
import io.reactivex.functions.Function

internal object LoggedOutResponseParser: Function<String,ConsumerLoggedOutResponse> {
    fun parseLoggedOutResponse(it: String): ConsumerLoggedOutResponse {
        return gsonInstance.fromJson(it, ConsumerLoggedOutResponse::class.java)
    }

    override fun apply(t: String) = parseLoggedOutResponse(t)
}
