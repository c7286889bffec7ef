/*
 * Builds the master-categories request from a location and the calling activity's intent, and
 * turns error responses into failed Singles. fetchMasterCategories sends the request through
 * withConnectivity and then passes each response to the shared OniErrorMapper, which returns
 * oniErrorSingle for it.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.location.Location
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.model.MasterCategoriesResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single
import io.reactivex.functions.Function

fun Activity.fetchMasterCategories(service: DealsService, location: Location): Single<MasterCategoriesResponse> {

    // Coordinates are sent as Double.toString text, so 43.65 becomes "43.65".
    val lat = location.latitude.toString()
    val lng = location.longitude.toString()
    val appId = AllPointRewardsApplication.deviceIdentifier
    return let { activity ->
        val deviceId = deviceIdOf(activity)
        // categoryId is read from the activity's intent, and getStringExtra gives null when that
        // extra is absent.
        activity.withConnectivity(service.getMasterCategories(GetDealsByCategoryBody(activity.intent.getStringExtra("categoryId"), lat, lng, appId, deviceId)))
                .flatMap(OniErrorMapper.instance)
    }
}

private class OniErrorMapper : Function<MasterCategoriesResponse, Single<MasterCategoriesResponse>> {

    override fun apply(response: MasterCategoriesResponse): Single<MasterCategoriesResponse> {
        return extractOniError(response)
    }

    fun extractOniError(response: MasterCategoriesResponse): Single<MasterCategoriesResponse> {
        return response.oniErrorSingle
    }

    companion object {

        /**
         * The mapper keeps no state, so a single instance serves every call.
         */
        val instance = OniErrorMapper()
    }
}
