/*
 * Reports an in-app notification event to the server off the main thread. Callers use sendEvent,
 * which starts the service with an action and a notification id extra. onHandleIntent checks both
 * on the worker thread, reads the stored user key, posts it through the Retrofit-created
 * EventsService and waits for the reply. Failures are logged and dropped.
 */
package com.evrovia.allpointsrewards.model

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logException

import retrofit2.Retrofit

class EventsIntentService : IntentService(EventsIntentService::class.java.simpleName) {

    /**
     * Taken from the application's shared API client when the service instance is created.
     */
    var retrofit: Retrofit = AllPointRewardsApplication.getInstance().apiClient.retrofit
    private val eventsService: EventsService = retrofit.create(EventsService::class.java)

    override fun onHandleIntent(intent: Intent?) {
        // The default of -1 marks a missing extra, so intents with no id, or with the id -1, are
        // ignored.
        if (intent?.action == EVENT_SEND && intent.getLongExtra(IN_APP_NOTIFICATION_ID, -1) != -1L) {
            val userKey = AppPreferences.getUserKey(this)

            //Set variables to get data
            val inAppNotificationId = intent.getLongExtra(IN_APP_NOTIFICATION_ID, -1)
            // blockingGet() blocks, which is allowed here because onHandleIntent runs on the service's
            // worker thread. The response is not inspected.
            try {
            //========================================================================================
            //POST TO SERVER
                eventsService.postEvents(userKey, EventsPostBody(
                        InAppNotificationId = inAppNotificationId.toDouble(), Login_Id = userKey?.toDouble())).blockingGet()

            } catch (t: Throwable) {
                logException(t)

            }
        }
    }

    companion object {

        const val EVENT_SEND = "com.evrovia.riiser.core.event.SEND"

        const val IN_APP_NOTIFICATION_ID = "inAppNotificationId"

        fun sendEvent(context: Context, inAppNotificationId: Long) {
            context.startService(Intent(context, EventsIntentService::class.java)
                    .putExtra(IN_APP_NOTIFICATION_ID, inAppNotificationId)
                    .setAction(EVENT_SEND))
        }
    }
}
