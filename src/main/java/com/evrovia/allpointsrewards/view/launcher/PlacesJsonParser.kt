/*
 * Parses a JSON string into a PlacesResponse with the shared Gson instance, so it can be used as
 * an RxJava map function.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.gsonInstance
import io.reactivex.functions.Function

internal object PlacesJsonParser : Function<String, PlacesResponse> {
    override fun apply(it: String): PlacesResponse {
        return gsonInstance.fromJson(it, PlacesResponse::class.java)
    }
}
