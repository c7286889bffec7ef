package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import android.net.Uri
import com.evrovia.allpointsrewards.core.constants.Constants
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.getStringExtra
import com.evrovia.allpointsrewards.view.httpPostUriSingle
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.toJson
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.RequestBody
import kotlin.Pair

/**
 * When no location comes back, the search still runs, without coordinates.
 */
fun LocationAccessRequester.searchPlacesMaybe(): Maybe<Pair<PlacesResponse, OniServiceErrorMessage?>> {
    return askLocationMaybe()
            .a(Function { location: Option<Location> ->
                activity.searchPlaces(location.getOrNull()).c()
            })
}

fun Activity.searchPlaces(location: Location?): Single<Pair<PlacesResponse, OniServiceErrorMessage?>> {
    val uri = Uri.parse(Constants.PlacesEndpoints.GET_PLACELIST_BY_SEARCH)
    // The body is sent as UTF-8 JSON.
    val MEDIA_TYPE_JSON = MediaType.a("application/json; charset=utf-8")

    val placesRequest = PlacesRequest()
    // Coordinates are sent as Double.toString text, e.g. 0.0005 becomes "5.0E-4". Both are left
    // unset when location is null.
    location?.let {
        placesRequest.latitude = it.latitude.toString()
        placesRequest.longitude = it.longitude.toString()
    }

    placesRequest.deviceId = getDeviceId(this)
    placesRequest.loginId = AllPointRewardsApplication.loginId

    val inte = intent
    // Search filters come from this activity's intent extras. The keys, including "refreceId",
    // must match the ones the sender used.
    placesRequest.searchKeyWord = getStringExtra(inte, "SearchKeyWord")
    placesRequest.googlePlaceReferenceId = getStringExtra(inte, "refreceId")
    placesRequest.categoryId = getStringExtra(inte, "categoryId")
    placesRequest.subCategory = getStringExtra(inte, "subCategory")

    val requestBody = RequestBody.create(MEDIA_TYPE_JSON, placesRequest.toJson())

    // The raw body is parsed to a PlacesResponse, then paired with any service error.
    return httpPostUriSingle(uri, requestBody)
            .e(PlacesJsonParser)
            .e(ErrorPairMapper)
}
