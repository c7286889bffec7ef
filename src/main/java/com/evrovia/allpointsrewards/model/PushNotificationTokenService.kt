/*
 * Keeps the device's Firebase push token registered with the backend, running the sync as a
 * JobDispatcher job. resync and delete clear the remembered synced token in default shared
 * preferences and schedule a Sync job. The dispatcher then calls onStartJob, which runs
 * syncPushNotificationToken off the main thread and keeps its subscription in tagToDisposable
 * until the sync ends or onStopJob disposes it. The sync fetches the token and skips it when it
 * equals the remembered one. Otherwise it updates Mixpanel for a logged-in user, posts the token
 * to the server, and remembers it once the server accepts it.
 */
package com.evrovia.allpointsrewards.model

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Trigger
import com.google.firebase.iid.FirebaseInstanceId
import com.evrovia.allpointsrewards.core.mixpanel.getMixpanel
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.riiser.R
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

class PushNotificationTokenService : JobService() {

    /**
     * Returns true while a sync for this tag is running, so the dispatcher waits for jobFinished.
     * It returns false, meaning there is nothing to wait for, only when the tag is not a
     * PushNotificationTokenJobTag name.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "PushToken: onStartJob(); ${jobParameters.tag}")
        // An unknown tag string maps to null, which skips all the work below.
        val jobParameterTag = jobParameters.tag.let { toPushNotificationTokenJobTag(it) }
        val disposable =
            jobParameterTag?.let { tag ->
                val disposable = tagToDisposable[tag]
                // A sync already running for this tag is reused rather than started twice, and the
                // method still reports work in progress.
                if (disposable != null) {
                    disposable
                } else {
                    // Each terminal callback removes the tag's entry before calling jobFinished,
                    // so a later job with the same tag starts a fresh sync.
                    syncPushNotificationToken()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                Log.d(TAG, "PushToken: onStartJob(); finished successfully $tag")
                                tagToDisposable.remove(tag)
                                // Success means a token was posted; false asks the dispatcher not
                                // to reschedule.
                                jobFinished(jobParameters, false)
                            },
                            { error ->
                                Log.d(TAG, "PushToken: onStartJob(); $error")
                                tagToDisposable.remove(tag)
                                // true asks the dispatcher to reschedule the job, so a failed
                                // fetch or post is tried again later.
                                jobFinished(jobParameters, true)
                                logException(error)
                            },
                            {
                                // An empty result means no token was available or it matched the
                                // remembered synced token, e.g. stored "abc" and fetched "abc".
                                // Nothing was sent and no retry is requested.
                                Log.d(TAG, "PushToken: onStartJob(); completed with nothing to send $tag")
                                tagToDisposable.remove(tag)
                                jobFinished(jobParameters, false)
                            })
                        .apply { tagToDisposable[tag] = this }
                }
            }
        return disposable != null
    }

    /**
     * Cancels the tag's running sync. It returns true, asking for the job to be retried, only when
     * a running subscription was found and disposed.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "PushToken: onStopJob(); ${jobParameters.tag}")
        val jobParameterTag = jobParameters.tag.let { toPushNotificationTokenJobTag(it) }
        val disposable =
            jobParameterTag?.let { tag ->
                val disposable = tagToDisposable[tag]
                disposable
                    ?.let {
                        // Removing the entry first lets the next onStartJob for this tag start a
                        // new sync.
                        tagToDisposable.remove(tag)
                        it.dispose()
                        it
                    }
            }
        return disposable != null
    }

    /**
     * Builds the sync as a Maybe<Unit>. It is empty when nothing needs sending, emits one value
     * after a post gets a response, and errors when the post fails. Nothing runs until onStartJob
     * subscribes.
     */
    private fun syncPushNotificationToken() =
        pushNotificationTokenSingle()
            .flatMapMaybe { optionToken ->
                val mixpanelId = AppPreferences.getUserKey(this)
                val token =
                    optionToken.getOrNull().let {
                        if (it == null) {
                            Log.d(TAG, "PushToken: syncToken(); token not ready")
                            null
                        } else {
                            it
                        }
                    }
                // With no token yet, the Maybe completes empty, which ends the job without a
                // retry.
                if (token == null) Maybe.empty<Pair<String, SendNotificationTokenResponse>>()
                else {
                    // The preference holds the last token the server accepted. resync writes null
                    // there, so after a resync any fetched token differs and is sent.
                    if (token == PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_synced_push_notification_token), null)) {
                        Log.d(
                            TAG,
                            """
                            |PushToken: syncToken();
                            |- already synced
                            |- loginId: $mixpanelId
                            |- deviceId: ${deviceIdOf(this)}
                            |- token: $token
                            """.trimMargin())
                        Maybe.empty<Pair<String, SendNotificationTokenResponse>>()
                    } else {
                        // Mixpanel's push id is replaced only for a logged-in user; the post below
                        // happens either way.
                        if (AppPreferences.isLoggedIn(this)) {
                            getMixpanel().people.clearPushRegistrationId()
                            getMixpanel().people.setPushRegistrationId(token)
                        }
                        Log.d(
                            TAG,
                            """
                            |PushToken:
                            |syncToken();
                            |- loginId: $mixpanelId
                            |- deviceId: ${deviceIdOf(this)}
                            |- token: $token
                            """.trimMargin())
                        // Pairing the response with the token lets doOnSuccess store the exact
                        // token that was sent.
                        AllPointRewardsApplication.getInstance().apiClient.let { client ->
                            client.retrofit
                                .create(SendNotificationTokenService::class.java)
                                .postSendNotificationToken(
                                    SendNotificationTokenBody(
                                        LoginId = mixpanelId,
                                        DeviceId = deviceIdOf(this),
                                        DeviceToken = token
                                    ))
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.computation())
                                .map { sendNotificationTokenResponse -> Pair(token, sendNotificationTokenResponse) }
                                .toMaybe()
                        }
                    }
                }
            }
            .doOnSuccess {
                // Runs only after the post returned a response. A failed post skips this and
                // leaves the preference unchanged, so the same token is sent again on the next
                // sync.
                val (token, response) = it
                AllPointRewardsApplication.getInstance().let { application ->
                    Log.d(TAG, "PushToken: syncToken(); response: $response")
                    with(response) {
                        // A token the server already knows counts as synced too
                        if ((Success == true) || (Message == "Token already exists!"))
                            // Once this value is saved, a later fetch of the same token completes
                            // empty instead of posting again.
                            PreferenceManager.getDefaultSharedPreferences(application)
                                .edit()
                                .putString(application.getString(R.string.pref_synced_push_notification_token), token)
                                .apply()
                    }
                }
            }
            .map {  }

    /**
     * tagToDisposable lives in the companion, so every service instance shares it. The removals in
     * the subscribe callbacks run on the main thread, as set by observeOn.
     */
    companion object {
        // Running sync subscriptions, keyed by job tag
        private val tagToDisposable = mutableMapOf<PushNotificationTokenJobTag, Disposable>()

        /**
         * Deletes the FCM token for the app's sender id, then always calls resync, even when
         * deletion threw, so a fresh token gets sent.
         */
        fun delete(context: Context) {
            Log.d(TAG, "PushToken: delete()")
            try {
                // An IOException from deleteToken is dropped silently, while any other throwable
                // is logged.
                FirebaseInstanceId
                    .getInstance()
                    .deleteToken(
                        AllPointRewardsApplication.getInstance().getString(R.string.gcm_defaultSenderId),
                        "FCM")
                    .let { Log.d(TAG, "PushToken: delete(); success") }
            } catch (throwable: Throwable) { if (throwable !is IOException) logException(throwable) }
            resync(context)
        }

        fun resync(context: Context) {
            Log.d(TAG, "PushToken: resync()")
            // Clearing the remembered token makes the next sync treat any fetched token as new.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(AllPointRewardsApplication.getInstance().getString(R.string.pref_synced_push_notification_token), null)
                .apply()
            schedulePushTokenSync()
        }

        private fun schedulePushTokenSync() {
            Log.d(TAG, "PushToken: sync()")
            with(AllPointRewardsApplication.getInstance()) {
                // Both window bounds evaluate to 0 seconds, so the job may start as soon as any
                // network is available. setReplaceCurrent(true) replaces a pending Sync job
                // instead of queuing a second one. The tag is the enum name, so onStartJob can map
                // it back with valueOf.
                jobDispatcher.mustSchedule(
                    jobDispatcher
                        .newJobBuilder()
                        .setService(PushNotificationTokenService::class.java)
                        .setTag(PushNotificationTokenJobTag.Sync.name)
                        .setTrigger(
                            Trigger.executionWindow(
                                TimeUnit.SECONDS.toSeconds(0).toInt(),
                                TimeUnit.HOURS.toSeconds(0).toInt()))
                        .setConstraints(Constraint.ON_ANY_NETWORK)
                        .setReplaceCurrent(true)
                        .build()
                )
            }
        }
    }
}
