/*
 * Builds a one-shot request for the user's cards. It combines the stored credentials, the user
 * key, the result of a location request and the activity's retailer name into a getCards call.
 * withConnectivity wraps that call along with the optional progress message id.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.askLocation
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.di.buildAuthHeader
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

fun loadCards(requester: LocationAccessRequester, progressMessageId: Int? = null): Single<List<CardData>> =
    AllPointRewardsApplication.getInstance().apiClient.retrofit
        .create(CardsService::class.java).run {
            // Credentials are read once, before the guid is resolved
            val userKey = AppPreferences.getUserKey(requester.activity)
            val emailId = AppPreferences.getEmailId(requester.activity)
            val password = AppPreferences.getPassword(requester.activity)
            // The card request is built only after the location step emits, and its value becomes
            // the third getCards argument. The preferences above are read when loadCards is
            // called, not on subscribe, so a Single subscribed later still uses those values.
            requester.askLocation().toSingle().flatMap {
                requester.activity.withConnectivity(
                    getCards(
                        buildAuthHeader(emailId, password),
                        userKey,
                        it,
                        requester.activity.getRetailerName()),
                    progressMessageId)
            }
        }.map {
            // Null entries in the returned list are dropped, so callers get a List<CardData>
            // without nulls, and an empty response stays an empty list.
            it.filterNotNull()
        }
