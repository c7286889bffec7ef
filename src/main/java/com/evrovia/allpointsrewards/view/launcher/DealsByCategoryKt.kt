/*
 * Requests the deals of one category for the current position. It packs the coordinates, two
 * device identifiers and the category id from the launching intent into one request body, then
 * runs every response through OniErrorMapper.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

fun Activity.fetchDealsByCategory(
  service: DealsService,
  location: Location
): Single<DealsByCategoryResponse> {
  val latitude = location.latitude.toString()
  val longitude = location.longitude.toString()
  val reseller = AllPointRewardsApplication.deviceIdentifier
  val deviceId = deviceIdOf(this)
  // This is null when the launching intent has no "categoryId" extra, and the null goes into the
  // body unchanged.
  val categoryId = intent.getStringExtra("categoryId")

  return withConnectivity(
    service.getDealsByCategory(
      GetDealsByCategoryBody(
        categoryId,
        latitude,
        longitude,
        reseller,
        deviceId
      )
    )
  )
    .flatMap(OniErrorMapper::toOniErrorSingle)
}
