/*
 * Wraps a parsed PlacesResponse into a Single by returning its oniErrorSingle property, usable
 * both as a method reference in flatMap and as an RxJava Function.
 */
package com.evrovia.allpointsrewards.view.fragment

import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle

import io.reactivex.Single
import io.reactivex.functions.Function

object ErrorSingleMapper : Function<PlacesResponse, Single<PlacesResponse>> {

    fun toErrorSingle(it: PlacesResponse): Single<PlacesResponse> {
        return it.oniErrorSingle;
    }

    override fun apply(t: PlacesResponse): Single<PlacesResponse> {
        return toErrorSingle(t);
    }
}
