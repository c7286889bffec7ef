/*
 * Creates the rewards fragment with its arguments and builds the rewards request that the fragment
 * subscribes to.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.location.Location
import android.os.Bundle
import com.evrovia.allpointsrewards.model.GetRewardsBody
import com.evrovia.allpointsrewards.model.MyRewardResponse
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Stores the two keys that MyRewardsFragment.loadRewards reads back with arguments!!.
 */
fun newInstance(loginId: String, programRetailerId: String): MyRewardsFragment {
    return MyRewardsFragment().apply {
        arguments = Bundle().apply {
            putString("LOGIN_ID", loginId)
            putString("PROGRAM_RETAILER_ID", programRetailerId)
        }
    }
}

/**
 * Latitude and longitude are sent as strings, for example 51.5 becomes "51.5", and both are null
 * when there is no location; the service call is wrapped by withConnectivity and then flat-mapped
 * through ErrorUnwrapFunction.
 */
internal fun requestRewards(
        activity: Activity,
        rewardsService: RewardsService,
        loginId: String,
        location: Location?,
        programRetailerId: String): Single<MyRewardResponse> =
        activity.withConnectivity(
                rewardsService.getRewards(GetRewardsBody(
                        location?.latitude?.toString(),
                        location?.longitude?.toString(),
                        loginId,
                        programRetailerId,
                        deviceIdOf(activity))))
                .flatMap(ErrorUnwrapFunction)

/**
 * Passes every successful response through getOniErrorSingle, so subscribers receive whatever
 * Single that extension yields rather than the raw response.
 */
private object ErrorUnwrapFunction : Function<MyRewardResponse, Single<MyRewardResponse>> {
    override fun apply(response: MyRewardResponse): Single<MyRewardResponse> {
        return response.getOniErrorSingle()
    }
}
