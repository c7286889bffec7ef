/*
 * Fetches the user's mobile ID card. It gets the activity's location requester, waits for a
 * location, then calls getCards with the stored credentials, the logged-in user key, that
 * location, the retailer name and a card-type argument. From the result it picks the first card
 * whose type matches, so callers receive a single CardData or an error.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.app.Activity
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.askLocation
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.di.buildAuthHeader
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

fun loadMobileIdCard(activity: Activity): Single<CardData> {

    // Precondition: the activity must implement ActivityLocationSource; otherwise the cast throws
    // ClassCastException when this function is called, before any Single is returned.
    val locationAccessRequester = (activity as ActivityLocationSource).locationMixin

    return locationAccessRequester.askLocation()
        .toSingle()
        .flatMap {
            with(AllPointRewardsApplication.getInstance().apiClient) {
                retrofit
                    .create(CardsService::class.java)
                    .run {
                        // Unlike loadCards, the credentials are read inside flatMap, that is, only
                        // after the location has emitted.
                        val cards = getCards(
                            buildAuthHeader(AppPreferences.getEmailId(activity),
                                AppPreferences.getPassword(activity)),
                            activity.getLoggedInUserKey(),
                            it,
                            activity.getRetailerName(),
                            "MOBILE_ID")

                        activity.withConnectivity(cards)
                    }
            }
        }.flatMap { cardsData ->
            cardsData.firstOrNull { it?.cardType?.toUpperCase() == "MOBILE_ID" }
                ?.let { Single.just(it) }
                ?: Single.error<CardData>(Exception("Mobile ID Not Found"))
        }
}
