package com.evrovia.allpointsrewards.view.rewardsAccount

import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.getGuid
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.di.BasicAuth
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import io.reactivex.Single

fun loadCards(requester: LocationAccessRequester, progressMessageId: Int? = null): Single<List<CardData>> =
    AllPointRewardsApplication.mInstance.apiClient.retrofit
        .create(CardsService::class.java).run {
            // Credentials are read once, before the guid is resolved
            val userKey = AppPreferences.getUserKey(requester.activity)
            val emailId = AppPreferences.getEmailId(requester.activity)
            val password = AppPreferences.getPassword(requester.activity)
            requester.getGuid().toSingle().flatMap {
                requester.activity.withConnectivity(
                    getCards(
                        BasicAuth.buildAuthHeader(emailId, password),
                        userKey,
                        it,
                        getRetailerName(requester.activity)),
                    progressMessageId)
            }
        }.map {
            it.filterNotNull()
        }
