/*
 * Adapts a ConsumerResponse into a Single through getOniErrorSingle, so this object can be used as
 * an RxJava flatMap step.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import com.evrovia.allpointsrewards.model.ConsumerResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle

import io.reactivex.Single
import io.reactivex.functions.Function

object ConsumerErrorMapper : Function<ConsumerResponse, Single<ConsumerResponse>> {
    override fun apply(it: ConsumerResponse): Single<ConsumerResponse> = it.getOniErrorSingle()
}
