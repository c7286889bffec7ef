package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import com.evrovia.allpointsrewards.model.GetPlacesMasterCategoriesBody
import com.evrovia.allpointsrewards.model.MasterCategoriesResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

object MasterCategoriesRequests {

    /**
     * Fetch new categories from the API
     * @param activity Context, required for the user key and the device id
     * @param service for the rest api call
     * @param location the location of the user
     * @return the master categories response
     */
    @JvmStatic
    fun fetchMasterCategories(activity: Activity, service: PlacesService, location: android.location.Location?): Single<MasterCategoriesResponse> =
            buildMasterCategories(activity, service, location)

    private fun buildMasterCategories(activity: Activity,
                                      service: PlacesService,
                                      location: android.location.Location?): Single<MasterCategoriesResponse> {
        // The call is wrapped by withConnectivity. The coordinates are sent as null when no
        // location is known. Each response then passes through oniErrorSingle before it reaches
        // subscribers.
        val responseObs = activity.withConnectivity(service.getMasterCategories(GetPlacesMasterCategoriesBody(
                LoginId = getLoggedInUserKey(activity),
                DeviceId = deviceIdOf(activity),
                Latitude = location?.latitude,
                Longitude = location?.longitude
        )))
                .flatMap { it.oniErrorSingle }

        return responseObs
    }
}
