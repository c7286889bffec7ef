/*
 * Classifies a deal from its dealType text and a child-game flag on the launching intent, and
 * posts a store-radius claim check. The label and analytics-type lookups use the same priority:
 * the child-game extra wins, then a case-insensitive Sweeps type, then the plain deal value. The
 * radius check builds a JSON request from the device location and place coordinates, posts it,
 * parses the reply with DealClaimabilityParser and hands it to ErrorCheckMapper.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import android.net.Uri
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.model.CheckClaimRequest
import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DetailCategories
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.toJson
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.RequestBody

/*
 * Helpers for deal type checks and deal claimability requests
 */


fun getDealTypeLabel(activity: Activity, response: DealDetailsResponse): String {

  return activity.resolveDealTypeLabel(response)

}


fun isChildGameDeal(activity: Activity): Boolean {

  return activity.readChildGameExtra()

}


fun isSweepsDeal(response: DealDetailsResponse): Boolean {

  return response.hasSweepsType()

}


fun getMixpanelDealType(activity: Activity, response: DealDetailsResponse): String {

  return activity.resolveMixpanelDealType(response)

}


fun isClaimableDeal(response: DealDetailsResponse): Boolean {

  return response.hasClaimableType()

}


private fun Activity.readChildGameExtra(): Boolean {

  // A missing extra reads as false, so an intent without it is not a child-game deal.
  return intent.getBooleanExtra("isChildGameDeal", false)

}


private fun Activity.resolveDealTypeLabel(response: DealDetailsResponse): String {

  return when {

    // Checked before the sweeps type, so a child-game intent gets the game label even when
    // dealType is Sweeps.
    this.readChildGameExtra() -> ScreenNames.gameDeal

    response.hasSweepsType() -> ScreenNames.sweepstakesDeal

    else -> ScreenNames.deal

  }

}


private fun Activity.resolveMixpanelDealType(response: DealDetailsResponse): String {

  return when {

    this.readChildGameExtra() -> EventValues.gameDeal

    response.hasSweepsType() -> EventValues.sweepstakesDeal

    else -> EventValues.deal

  }

}


private fun DealDetailsResponse.hasSweepsType(): Boolean {

  // The match ignores case, so "sweeps" or "SWEEPS" also count, and hasClaimableType below matches
  // the same way.
  return dealType.equals("Sweeps", true)

}


private fun DealDetailsResponse.hasClaimableType(): Boolean {

  return dealType.equals("Claimable", true)

}


fun checkDeviceWithinStoreRadius(

  entityId: String,

  placeLatitude: String?,

  placeLongitude: String?,

  deviceId: String,

  entityType: String,

  location: Location
): Single<DealClaimability> {

  // The result is the Single that ErrorCheckMapper produces from the parsed claimability through
  // flatMap, not the parsed value itself.
  return postRequestSingle(

    Uri.parse(AppConstants.baseUrl + "ComponentsService.svc/IsDeviceWithinStoreRadius"),

    RequestBody.create(

      MediaType.parse("application/json; charset=utf-8"),

      toJson(CheckClaimRequest().apply {

        deviceLatitude = location.latitude

        deviceLongitude = location.longitude

        // An absent or non-numeric coordinate is sent as Double.MIN_VALUE, the smallest positive
        // double, not a negative number.
        this.placeLatitude = placeLatitude?.toDoubleOrNull() ?: Double.MIN_VALUE

        this.placeLongitude = placeLongitude?.toDoubleOrNull() ?: Double.MIN_VALUE

        // Converts the accuracy radius from metres to feet by a factor of 3.28, so 10 m is sent as
        // the text "32.8".
        gpsAccuracyInFeet = (location.accuracy * 3.28f).toString()

        this.entityID = entityId

        this.entityType = entityType

        this.deviceId = deviceId

        this.loginId = AllPointRewardsApplication.deviceIdentifier

      }))).map(DealClaimabilityParser.instance)

    .flatMap(ErrorCheckMapper.instance)

}


/**
 * Drops null and duplicate entries and keeps only groups whose GroupId starts with one of two
 * fixed prefixes. It returns the first entry whose Information matches exactly, or null.
 */
fun Array<DetailCategories>.findDetailCategory(information: String): DetailCategories? =

  filterNotNull().distinct().filter {

    // A null GroupId becomes empty and so never matches either prefix.
    val groupId = it.GroupId ?: ""

    groupId.startsWith("99999900") || groupId.startsWith("99999901")

  }.find {

    it.Information == information

  }
