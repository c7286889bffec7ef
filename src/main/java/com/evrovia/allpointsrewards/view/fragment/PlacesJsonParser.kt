/*
 * Turns a JSON response string into a PlacesResponse with the shared Gson instance, exposed both
 * as a plain method and as an RxJava Function.
 */
package com.evrovia.allpointsrewards.view.fragment

import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.gsonInstance

import io.reactivex.functions.Function

object PlacesJsonParser : Function<String, PlacesResponse> {

    fun parse(it: String): PlacesResponse {
        return gsonInstance.fromJson(it, PlacesResponse::class.java)
    }

    override fun apply(t: String): PlacesResponse {
        return parse(t);
    }
}
