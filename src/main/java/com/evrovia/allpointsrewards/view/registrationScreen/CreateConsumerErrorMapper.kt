/*
 * Adapts a CreateConsumerResponse into a Single through getOniErrorSingle, so this object can be
 * used as an RxJava flatMap step after account creation.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import com.evrovia.allpointsrewards.model.CreateConsumerResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle

import io.reactivex.Single
import io.reactivex.functions.Function

object CreateConsumerErrorMapper : Function<CreateConsumerResponse, Single<CreateConsumerResponse>> {
    override fun apply(it: CreateConsumerResponse): Single<CreateConsumerResponse> = it.getOniErrorSingle()
}
