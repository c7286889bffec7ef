/*
 * Sends a deal's favourite flag to the deal favourites service off the main thread.
 * startSetFavorite packs the deal id and flag into an intent for this IntentService. onCreate
 * builds the Retrofit service before any intent arrives. IntentService then calls onHandleIntent
 * on its worker thread, one intent at a time, which unpacks the extras and makes a blocking call.
 * The result is not reported back, and failures are only logged.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.SetFavorite
import com.evrovia.allpointsrewards.model.SetFavoriteBody
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.riiser.R

class PostFavoriteForOfferIntentService : IntentService(PostFavoriteForOfferIntentService::class.java.simpleName) {

    companion object FavoriteServiceCompanion {

        /**
         * A null isFavorite is read back as false in onHandleIntent, because getBooleanExtra falls
         * back to its default when the extra holds no value.
         */
        fun startSetFavorite(context: Context, dealId: String, isFavorite: Boolean?) {
            context.startService(Intent(context, PostFavoriteForOfferIntentService::class.java).apply {
                action = ACTION_SET_FAVORITE
                putExtra(EXTRA_DEAL_ID, dealId)
                putExtra(EXTRA_IS_FAVORITE, isFavorite)
            })
        }

        /**
         * These keys are private, so only startSetFavorite builds intents this service acts on;
         * intents with any other action are ignored.
         */
        private const val ACTION_SET_FAVORITE = "com.evrovia.riiser.view.mobilePay.action.SET_FAVORITE"

        private const val EXTRA_DEAL_ID = "com.evrovia.riiser.view.mobilePay.extra.DEAL_ID"
        private const val EXTRA_IS_FAVORITE = "com.evrovia.riiser.view.mobilePay.extra.IS_FAVORITE"
    }

    private lateinit var dealFavorites: DealFavoritesService

    override fun onCreate() {
        super.onCreate()
        dealFavorites = (application as AllPointRewardsApplication).apiClient.retrofit.create(DealFavoritesService::class.java)
    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_SET_FAVORITE -> {
                // A missing deal id is sent as an empty string rather than skipping the request.
                val dealId = intent.getStringExtra(EXTRA_DEAL_ID) ?: ""
                val isFavorite = intent.getBooleanExtra(EXTRA_IS_FAVORITE, false)

                postFavorite(dealId, isFavorite)
            }
        }
    }

    private fun postFavorite(dealId: String, isFavorite: Boolean?) {

        // blockingGet is acceptable here because onHandleIntent already runs on a worker thread.
        // IsFavorite is sent as the text "true" or "false".
        try {
            // Note: this doesn't just *post*, it is blocking/synchronous to return the favorite state
            var response: SetFavorite = dealFavorites.setDealFavorite(
                    SetFavoriteBody(
                            DealId = dealId,
                            IsFavorite = isFavorite.toString(),
                            AppRetailerId = getString(R.string.app_retailer_value),
                            AuthKey = "YOUR_SCANNER_ID",
                            LoginId = AppPreferences.getUserKey(this) ?: ""))
                    .blockingGet()

        } catch (throwable: Throwable) {
            // Any failure, including network or server errors raised through blockingGet, is
            // logged and swallowed, so the intent finishes without a retry.
            logException(throwable)
        }
    }
}
