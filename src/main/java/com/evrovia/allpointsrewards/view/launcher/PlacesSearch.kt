/*
 * Builds and posts a places search request and turns the JSON reply into a response paired with
 * any error message. The location-aware entry point first waits for a location result, then
 * searches with it. The plain entry point reads its search filters from the calling activity's
 * intent.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import android.net.Uri
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.toJson
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.RequestBody
import kotlin.Pair

/**
 * If getLocationResult completes empty, no search is made. An absent location inside the result is
 * passed on as null, which sends the request without coordinates.
 */
fun LocationAccessRequester.searchPlacesMaybe(): Maybe<Pair<PlacesResponse, OniServiceErrorMessage?>> {
    return getLocationResult()
            .flatMap(Function { location: Option<Location> ->
                activity.searchPlaces(location.getOrNull()).toMaybe()
            })
}

fun Activity.searchPlaces(location: Location?): Single<Pair<PlacesResponse, OniServiceErrorMessage?>> {
    val uri = Uri.parse(AppConstants.PlacesEndpoints.placesSearchUrl)
    val MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8")

    val placesRequest = PlacesRequest()
    // Coordinates are sent as decimal strings, for example 40.5 becomes "40.5". They are left
    // unset when no location is known.
    location?.let {
        placesRequest.latitude = it.latitude.toString()
        placesRequest.longitude = it.longitude.toString()
    }

    placesRequest.deviceId = deviceIdOf(this)
    placesRequest.loginId = AllPointRewardsApplication.deviceIdentifier

    // Filters come from intent extras. Any extra that is missing leaves its field null in the
    // request.
    val inte = intent
    placesRequest.SearchKeyWord = inte.getStringExtra("SearchKeyWord")
    placesRequest.GooglePlaceReferenceId = inte.getStringExtra("refreceId")
    placesRequest.CategoryId = inte.getStringExtra("subcategoryId")
    placesRequest.SubCategory = inte.getStringExtra("subCategory")

    val requestBody = RequestBody.create(MEDIA_TYPE_JSON, toJson(placesRequest))

    // The JSON body is posted, then the reply is parsed and paired. A network failure or a parse
    // exception surfaces as the Single's error rather than as a paired message.
    return postRequestSingle(uri, requestBody)
            .map(PlacesJsonParser)
            .map(ErrorPairMapper)
}
