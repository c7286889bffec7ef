package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.app.Activity
import com.evrovia.allpointsrewards.core.location.HasLocationMixin
import com.evrovia.allpointsrewards.core.location.getGuid
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.di.BasicAuth
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

fun loadMobileIdCard(activity: Activity): Single<CardData> {

    val locationAccessRequester = (activity as HasLocationMixin).requester

    return locationAccessRequester.getGuid()
        .toSingle()
        .flatMap {
            with(AllPointRewardsApplication.mInstance.apiClient) {
                retrofit
                    .create(CardsService::class.java)
                    .run {
                        val cards = getCards(
                            BasicAuth.buildAuthHeader(AppPreferences.getEmailId(activity),
                                AppPreferences.getPassword(activity)),
                            getLoggedInUserKey(activity),
                            it,
                            getRetailerName(activity),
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
