package com.evrovia.allpointsrewards.view.launcher

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.geofence.services.DatabaseSyncJobService
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.util.BitmapLruCache
import com.evrovia.allpointsrewards.di.ApiClientFactory
import com.evrovia.allpointsrewards.di.AppComponent
import com.evrovia.allpointsrewards.di.DaggerAppComponent
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The application: builds the API client once and holds what the screens and services share.
 * The logged-in user key and consumer id are restored from the login preferences at start.
 */
class AllPointRewardsApplication : Application() {
    lateinit var apiClient: AppComponent
    lateinit var imageLoader: ImageLoader
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var jobDispatcher: FirebaseJobDispatcher
    private lateinit var requestQueue: RequestQueue

    override fun onCreate() {
        super.onCreate()
        application = this
        apiClient = createApiClient(DEFAULT_TIMEOUT_SECONDS)
        requestQueue = Volley.newRequestQueue(this)
        imageLoader = ImageLoader(requestQueue, BitmapLruCache())
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        jobDispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        deviceIdentifier = AppPreferences.getUserKey(this)
        accountToken = AppPreferences.getConsumerId(this)
        DatabaseSyncJobService.scheduleRecurringSync()
    }

    /** A second client on the same base URL with its own timeout (e.g. 60 seconds for payments). */
    fun createApiClient(timeoutSeconds: Long): AppComponent =
            DaggerAppComponent.primaryPayment().appModule(ApiClientFactory(AppConstants.baseUrl, timeoutSeconds)).build()

    fun clearVolleyCache() = requestQueue.cache.clear()

    companion object {
        private const val DEFAULT_TIMEOUT_SECONDS = 30L
        private lateinit var application: AllPointRewardsApplication

        /** Login id (user key) of the logged-in user, null when logged out. */
        @JvmField var deviceIdentifier: String? = null
        /** Consumer id of the logged-in user, null when logged out. */
        @JvmField var accountToken: String? = null

        @JvmStatic fun getInstance(): AllPointRewardsApplication = application
    }
}
