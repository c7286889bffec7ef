/*
 * Builds and sends the featured-deals request. getFeaturedDeals delegates to an Activity
 * extension, which packs the location's latitude and longitude as strings, the optional user key
 * and this activity's device id into a GetFeaturedDealsBody. The service call is wrapped by
 * withConnectivity, and each response then goes through oniErrorSingle.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.location.Location
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FeaturedDealsResponse
import com.evrovia.allpointsrewards.model.GetFeaturedDealsBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

fun getFeaturedDeals(
  activity: Activity,
  dealFavoritesService: DealFavoritesService,
  loggedInUserKey: String?,
  location: Location
): Single<FeaturedDealsResponse> =
  activity
    .requestFeaturedDeals(dealFavoritesService, loggedInUserKey, location)

private fun Activity.requestFeaturedDeals(
  dealFavoritesService: DealFavoritesService,
  loggedInUserKey: String?,
  location: Location
): Single<FeaturedDealsResponse> =
  withConnectivity(
    dealFavoritesService
      .getFeaturedDeals(
        GetFeaturedDealsBody(
          location.latitude.toString(), location.longitude.toString(),
          loggedInUserKey,
          deviceIdOf(this)
        )
      )
  ).flatMap {
    // The Single from oniErrorSingle becomes the result, so the caller sees whatever that property
    // yields for a response rather than the raw response.
    it.oniErrorSingle
  }
