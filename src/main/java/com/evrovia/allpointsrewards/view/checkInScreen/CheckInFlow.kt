/*
 * Extension functions that send the two check-in requests and present the server's answer.
 * checkWithinStoreRadius and checkIn each build a request body from the device Location, the user
 * key and the device id. Each wraps its call in withConnectivity and passes the reply through a
 * mapper that turns a failed reply into an error Single. showCheckInResult then logs analytics and
 * shows a non-cancelable dialog whose positive button opens a screen chosen by RedirectionScreen.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CheckInPlaceBody
import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.IsDeviceWithinStoreRadiusBody
import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.launcher.NewRewardActivity
import com.evrovia.allpointsrewards.view.launcher.RewardListActivity
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import io.reactivex.Single

/**
 * Emits the same Location paired with the accepted claimability, so the caller keeps the fix the
 * server judged.
 */
fun Context.checkWithinStoreRadius(checkInService: CheckInService,
                                   placeId: String,
                                   placeLatLng: LatLng,
                                   location: Location): Single<Pair<Location, DealClaimability>> {
    val body = location.buildRadiusBody(this, placeId, placeLatLng)
    return withConnectivity(checkInService.isDeviceWithinStoreRadius(body))
            .flatMap(WithinRadiusResponseMapper)
            .map { response -> location to response }
}

fun Context.checkIn(checkInService: CheckInService,
                    placeId: String,
                    location: Location): Single<CheckInPlaceResponse> {
    val body = location.buildCheckInBody(this, placeId)
    return withConnectivity(checkInService.checkInPlace(body))
            .flatMap(CheckInResponseMapper)
}

/**
 * Location.accuracy is in meters and is sent here in feet, so 10 m becomes "32.8". A missing user
 * key is sent as an empty string.
 */
private fun Location.buildCheckInBody(context: Context, id: String): CheckInPlaceBody {
    return CheckInPlaceBody(
            PlaceId = id,
            Latitude = latitude.toString(),
            Longitude = longitude.toString(),
            GPSAccuracyInFeet = (accuracy * 3.28f).toString(),
            DeviceId = deviceIdOf(context),
            LoginId = AppPreferences.getUserKey(context).orEmpty())
}

/**
 * Unlike the check-in body, accuracy stays in meters, and the place type is always "PLACE".
 */
private fun Location.buildRadiusBody(context: Context, placeId: String, placeLatLng: LatLng): IsDeviceWithinStoreRadiusBody {
    return IsDeviceWithinStoreRadiusBody(
            PlaceType = "PLACE",
            PlaceId = placeId,
            CurrentLatitude = latitude.toString(),
            CurrentLongitude = longitude.toString(),
            Accuracy = accuracy.toString(),
            PlaceLatitude = placeLatLng.latitude.toString(),
            PlaceLongitude = placeLatLng.longitude.toString(),
            DeviceId = deviceIdOf(context),
            UserKey = AppPreferences.getUserKey(context).orEmpty())
}

fun Activity.showCheckInResult(data: CheckInPlaceResponse, onClose: () -> Unit) {
    // A null RedirectionScreen skips analytics and the dialog. It only reports an error, and the
    // handler's finish block calls onClose.
    when (data.RedirectionScreen) {
        // no redirection target: report the error and close
        null -> {
            val error = Some(NullPointerException())
            val showError = createCombinedErrorHandler(finishBlock = { onClose() })
            error.getOrNull()?.let(showError) ?: None
        }
        else -> {
            // The base properties set earned to false. Map `+` lets later entries win, so earned
            // becomes true when rewards are present. For example, two rewards give earned=true
            // plus four lists of two strings each.
            mapOf(MixpanelKeys.earned to false,
                    MixpanelKeys.checkInMessage to data.CheckInMessage.orEmpty(),
                    MixpanelKeys.placeId to data.PlaceId.orEmpty(),
                    MixpanelKeys.placeName to data.PlaceName.orEmpty())
                    .also {
                        // Screen 3 logs only the base properties, while other screens add the
                        // reward lists. Both branches log the same Firebase select_content event.
                        if (data.RedirectionScreen != 3) {
                            with(data.EarnedRewards.orEmpty()) {
                                Event.CheckIn
                                        .sendWithProperties(this@showCheckInResult, it +
                                                if (any())
                                                    mapOf(MixpanelKeys.earned to true,
                                                            MixpanelKeys.rewardNames to map { it?.RewardName.orEmpty() },
                                                            MixpanelKeys.rewardIds to map { it?.RewardId.orEmpty() },
                                                            MixpanelKeys.rewardEarnedIds to map { it?.RewardEarnedId.orEmpty() },
                                                            MixpanelKeys.retailerIds to map { it?.RetailerId.orEmpty() })
                                                else emptyMap())
                                //firebase
                                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("select_content", Bundle().also {
                                    it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.checkIn)
                                })

                            }
                        } else {
                            Event.CheckIn
                                    .sendWithProperties(this@showCheckInResult, it)
                            //firebase
                            AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("select_content", Bundle().also {
                                it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.checkIn)
                            })
                        }
                    }

            // The dialog cannot be cancelled by back or outside taps, and its title and message
            // are set only when the server sent them.
            AlertDialog.Builder(this@showCheckInResult)
                    .setCancelable(false)
                    .apply {
                        data.MessageHeader?.let(this::setTitle)
                        data.CheckInMessage?.let(this::setMessage)

                        // Screen 3 is informational: it has only an OK button and no dismiss
                        // listener, so onClose is not called for it.
                        if (data.RedirectionScreen != 3) {
                            // 0 opens NewRewardActivity, 1 opens the retailer's reward list, and 2
                            // opens reward details. Any other value yields a null intent, which
                            // falls to the error path.
                            setPositiveButton(data.RightButtonText) { _, _ ->
                                when (data.RedirectionScreen) {
                                    0 -> Intent(this@showCheckInResult,
                                            NewRewardActivity::class.java)

                                    // A null or blank ProgramRetailerId falls back to
                                    // getRetailerName(), so " " uses the fallback.
                                    1 -> Intent(this@showCheckInResult,
                                            RewardListActivity::class.java)
                                            .putExtra("RetailerId",
                                                    data.RewardInfo?.ProgramRetailerId?.takeIf(String::isNotBlank)
                                                            ?: getRetailerName())
                                            .putExtra("RewardName", data.RewardInfo?.ProgramRetailerName)

                                    2 -> Intent(this@showCheckInResult, MyRewardsDetailsScreen::class.java)
                                            .putExtra("RewardEarnedId", data.RewardInfo?.EarnedRewardId)
                                            .putExtra("rewardId", data.RewardInfo?.RewardId)
                                            .putExtra("InfoID", data.InfoId)
                                            .putExtra("AppRetailerId", data.RewardInfo?.ProgramRetailerId)

                                    else -> null
                                }?.also { startActivity(it) } ?: run {
                                    // nothing to open: report the error and close
                                    val error = Some(Exception())
                                    val showError = createCombinedErrorHandler(finishBlock = { onClose() })
                                    error.getOrNull()?.let(showError) ?: None
                                }
                            }

                            // Both buttons dismiss the dialog, and the dismiss listener then calls
                            // onClose.
                            setNegativeButton(data.LeftButtonText, null)
                            setOnDismissListener { onClose() }
                        } else {
                            setPositiveButton(getString(R.string.ok), null)

                        }
                    }
                    .show()
        }
    }
}
