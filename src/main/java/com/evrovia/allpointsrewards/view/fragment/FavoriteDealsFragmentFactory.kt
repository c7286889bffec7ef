/*
 * Creates FavoriteDealsFragment instances and performs their favorite-deals request. newInstance
 * stores the login id in the fragment's arguments. getFavoriteDeals forwards to
 * requestFavoriteDeals, which wraps the service call in the activity's connectivity check and then
 * maps each response through oniErrorSingle.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.location.Location
import android.os.Bundle
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

object FavoriteDealsFragmentFactory {
    fun newInstance(loginId: String): FavoriteDealsFragment {
        val fragment = FavoriteDealsFragment()
        val args = Bundle()
        // This key must match the one downloadFavoriteDeals reads, or the fragment's arguments!!
        // lookup yields null.
        args.putString("LOGIN_ID", loginId)
        fragment.arguments = args
        return fragment
    }

    fun getFavoriteDeals(
            activity: Activity,
            dealsService: DealFavoritesService,
            loginId: String,
            currentLocation: Location?
    ): Single<FavoriteDealsResponse> {
        return requestFavoriteDeals(
                activity,
                dealsService,
                loginId,
                currentLocation
        )
    }

    private fun requestFavoriteDeals(
            activity: Activity,
            dealsService: DealFavoritesService,
            loginId: String,
            currentLocation: Location?
    ): Single<FavoriteDealsResponse> {
        // The string templates turn a null location into the text "null" for both fields, while a
        // fix at 45.5, -73.6 sends "45.5" and "-73.6". The final flatMap means the fragment
        // receives whatever the response's oniErrorSingle emits or fails with.
        return activity
                .withConnectivity(
                        dealsService.getFavoriteDeals(
                                GetFavoriteDealsBody(
                                        LoginId = loginId,
                                        DeviceId = deviceIdOf(activity),
                                        Latitude = "${currentLocation?.latitude}",
                                        Longitude = "${currentLocation?.longitude}"
                                )
                        )
                )
                .flatMap { it.oniErrorSingle }
    }
}
