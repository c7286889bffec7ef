/*
 * Posts a claim for a deal or for a catalog reward on behalf of the user. Each function reads the
 * user key from AppPreferences, using the activity as context, and wraps the location values in a
 * ClaimsPostBody. Both functions return a Single of ClaimData, but only the catalog function
 * chooses its threads here.
 */
package com.evrovia.allpointsrewards.model

import android.app.Activity

import com.evrovia.allpointsrewards.core.util.AppPreferences

import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single

fun Activity.PostDealClaim(claimsService: ClaimsService, dealId: String,
                           latitude: String?, longitude: String?, accuracy: String?): Single<ClaimData> {
    // Unlike the catalog claim, the deal request is passed to withConnectivity instead of setting
    // schedulers in this function.
    return withConnectivity(
            claimsService.postDealClaim(AppPreferences.getUserKey(this),
                    ClaimsPostBody(latitude, longitude, accuracy), dealId))
}

fun Activity.PostCatalogRewardClaim(claimsService: ClaimsService, rewardId: String,
                                    catalogId: String, latitude: String?, longitude: String?,
                                    accuracy: String?): Single<ClaimData> {
    // The request runs on the io scheduler and its result arrives on the Android main thread, so
    // subscribers can update views directly.
    return claimsService.postCatalogRewardClaim(AppPreferences.getUserKey(this),
            ClaimsPostBody(latitude, longitude, accuracy), rewardId, catalogId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
