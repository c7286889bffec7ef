/*
 * Turns a raw response body into a RewardSummaryResponse with the shared gsonInstance. As an
 * RxJava Function it can be passed straight to map, where a Gson parse exception becomes an error
 * signal.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.RewardSummaryResponse
import com.evrovia.allpointsrewards.view.gsonInstance

import io.reactivex.functions.Function

object RewardSummaryParser : Function<String, RewardSummaryResponse> {

    private fun parse(it: String): RewardSummaryResponse =
        gsonInstance.fromJson(
            it,
            RewardSummaryResponse::class.java
        )

    override fun apply(it: String): RewardSummaryResponse =
        parse(it)
}
