/*
 * Helpers for the push token sync. They offer two ways to fetch the Firebase token for the app's
 * sender id and the FCM scope, plus a parser from job tag strings to PushNotificationTokenJobTag.
 */
package com.evrovia.allpointsrewards.model

import android.content.Context
import android.support.annotation.WorkerThread
import com.google.firebase.iid.FirebaseInstanceId
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.toOption
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

internal val TAG = PushNotificationTokenService::class.java.simpleName

/**
 * Blocking fetch that returns null when getToken throws, logging any throwable except an
 * IOException.
 */
@WorkerThread
fun Context.getPushNotificationToken() =
    try {
        FirebaseInstanceId
            .getInstance()
            .getToken(getString(R.string.gcm_defaultSenderId), tokenScope)
    } catch (throwable: Throwable) {
        if (throwable !is IOException) logException(throwable)
        null
    }

/**
 * Unlike getPushNotificationToken, this turns any error into None instead of failing the Single.
 * The blocking call runs on the io scheduler, and the result is delivered on the main thread.
 */
fun Context.pushNotificationTokenSingle() =
    Single
        .fromCallable {
            FirebaseInstanceId
                .getInstance()
                .getToken(getString(R.string.gcm_defaultSenderId), tokenScope)
                .toOption()
        }
        .onErrorReturn { None }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

/**
 * valueOf throws for names not in the enum, and those names become null here.
 */
internal fun toPushNotificationTokenJobTag(s: String) =
    try {
        PushNotificationTokenJobTag.valueOf(s)
    } catch (e: IllegalArgumentException) {
        null
    }

private const val tokenScope = "FCM"
