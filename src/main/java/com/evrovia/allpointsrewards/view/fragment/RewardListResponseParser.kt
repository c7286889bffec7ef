/*
 * Parses a raw response string into a RewardListResponse with the shared Gson instance;
 * RewardListFragment passes it to Single.map, so a parse exception becomes a stream error.
 */
package com.evrovia.allpointsrewards.view.fragment

import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.view.gsonInstance

import io.reactivex.functions.Function

object RewardListResponseParser : Function<String, RewardListResponse> {
    override fun apply(it: String): RewardListResponse {
        return gsonInstance.fromJson(it, RewardListResponse::class.java)
    }

}
