/*
 * Shows one reward's details. On each start it gets a location, posts a reward-details request
 * built from the intent extras and that location, and renders the reply as a list of rows. onStart
 * and the swipe-to-refresh listener both put a new load subscription in onStartDisposable, and the
 * refresh listener and onStop dispose it, so a refresh cancels the load it replaces. The mobile ID
 * and share toolbar helpers are created in onCreate and then serve the menu, back, resume and
 * pause callbacks. Activity and permission results are passed on to the Facebook callback manager
 * and the location requester.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import com.facebook.CallbackManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.utility.share.ShareItDialog
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.GetRewardDetailsService
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.model.RewardDetailsRequestBody
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.putIntentExtras
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.formatDistance
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.observableUtil.createUserAbortErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.allpointsrewards.view.feedback.Feedback
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import retrofit2.Retrofit

/**
 * Reward details screen.
 */
class MyRewardsDetailsScreen: MixpanelActivity(), ActivityLocationSource {
    /**
     * Overrides the ActivityLocationSource property. It is assigned in onCreate, before onStart
     * first reads it through refreshRewardDetails.
     */
    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var toolbarMixin: ToolbarMixin

    /**
     * Its preference listener is registered in onResume and unregistered in onPause. It gets the
     * first chance at menu selections and back presses.
     */
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    /**
     * Provides callback for Facebook and other forms of sharing to be delivered to.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Reports the reward view once for each reward.
     */
    private val memoRewardDetails: (RewardDetails) -> Unit = memoize { rewardDetails: RewardDetails ->

        Event.OfferViewed.sendWithProperties(this, mapOf(
                MixpanelKeys.offerType to EventValues.reward,
                MixpanelKeys.offerId to rewardDetails.rewardId,
                MixpanelKeys.offerDescription to rewardDetails.rewardOffer,
                MixpanelKeys.offerTitle to rewardDetails.rewardTitle
        ))

        // Firebase: item viewed
        val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
        // Firebase item parameters for the reward. ITEM_CATEGORY is the reward screen name and
        // CONTENT_TYPE is the offer screen name.
        val bundles = Bundle()
        bundles.apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, rewardDetails.rewardId)
            putString(FirebaseAnalytics.Param.ITEM_NAME, rewardDetails.rewardOffer)
            putString(ItemParams.itemDescription, rewardDetails.rewardTitle)
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ScreenNames.reward)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.offer)
        }
        // Because this runs inside the memoized function, this Firebase event is sent only for
        // details not already reported by this screen instance.
        firebaseAnalytics.logEvent("view_item", bundles)
    }

    /**
     *  handles the sharing actionBar menu item's share functionality.
     */
    private lateinit var shareToolbarMixin: ShareActionMixin

    /**
     * Bound in onCreate from the layout. Its spinner is turned on and off by the callbacks in
     * refreshRewardDetails.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * The current load subscription. onStart assigns it first, so the refresh listener and onStop
     * always dispose a subscription that already exists.
     */
    private lateinit var onStartDisposable: Disposable

    /**
     * Taken from the application's API client in onCreate. fetchRewardDetails creates the service
     * from it on each request.
     */
    lateinit var retrofit: Retrofit


    companion object IntentFactory {
        /**
         * Creates the intent that opens the reward details screen.
         * @param context is the current state of the application/object. It lets newly-created objects understand what has been going on
         *
         * @return the newly created intent from the activity parameter value
         */
        fun newIntent(context: Context, rewardId: String, infoId: String,
                      appRetailerId: String?, loyaltyConsumerId: String?, isCalimable: Boolean?,
                      rewardOffer: String?, rewardEarnedId: String?): Intent {
            // These extra keys are case-sensitive. fetchRewardDetails reads "rewardId", "InfoID",
            // "LoyaltyConsumerId", "RewardEarnedId" and "AppRetailerId" back by exactly these
            // names.
            return Intent(context, MyRewardsDetailsScreen::class.java)
                    .putExtra("rewardId", rewardId)
                    .putExtra("InfoID", infoId)
                    .putExtra("AppRetailerId", appRetailerId)
                    .putExtra("LoyaltyConsumerId", loyaltyConsumerId)
                    .putExtra("isClaimable", isCalimable)
                    .putExtra("rewardOffer", rewardOffer)
                    .putExtra("RewardEarnedId", rewardEarnedId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain swipe_refresh_layout and recycler_view, which are looked up
        // below.
        super.setContentView(R.layout.reward_detail_activity)

        // Shows the up arrow and clears the title so the toolbar has no text above the details.
        toolbarMixin = ToolbarMixin(this).apply {
            setupToolbar {
                setDisplayHomeAsUpEnabled(true)
                title = ""
            }
        }
        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        shareToolbarMixin = ShareActionMixin(this)

        locationMixin = LocationAccessRequester(this)

        val application = AllPointRewardsApplication.getInstance()
        retrofit = application.apiClient.retrofit

        // A pull to refresh disposes the running load before starting a new one, so an older reply
        // cannot overwrite the list after a newer one.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let {
            swipeRefreshLayout = it
            it.setColorSchemeColors(ContextCompat.getColor(this, R.color.toolbar))
            it.setOnRefreshListener {
                onStartDisposable.dispose()
                onStartDisposable = refreshRewardDetails()
            }
        }
        findViewById<RecyclerView>(R.id.recycler_view).let {
            recyclerView = it
            // Adds a divider between the rows of the vertical list.
            val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
            it.addItemDecoration(dividerItemDecoration)
        }


        // Adds one to the feedback counter each time this screen is created, not each time it is
        // refreshed.
        FeedbackHelper.incrementFeedbackCounter(this, 1)

    }

    override fun onStart() {
        super.onStart()
        // Reloads every time the screen becomes visible, so returning from another screen shows
        // fresh details.
        onStartDisposable = refreshRewardDetails()
    }

    override fun onStop() {
        super.onStop()
        // Disposing here stops a reply from reaching the views while the screen is stopped.
        onStartDisposable.dispose()
    }

    /**
     * If the location Maybe completes empty, flatMap never calls fetchRewardDetails and nothing is
     * rendered. The spinner is turned on when the chain is subscribed and off when it finishes.
     */
    private fun refreshRewardDetails(): Disposable {
        return locationMixin.getLocation()
                .flatMap { location ->
                    fetchRewardDetails(location).toMaybe()
                }
                .compose(maybeWithCallbacks<RewardDetails>(
                        onSubscribed = {
                            swipeRefreshLayout.isRefreshing = true
                        },
                        onFinish = {
                            swipeRefreshLayout.isRefreshing = false
                        }))
                .subscribe({ details ->
                    recyclerView.apply {
                        // Saves the list's scroll position before the adapter is replaced and
                        // restores it afterwards, so a refresh does not jump back to the top.
                        val savedState = layoutManager?.onSaveInstanceState()
                        showRewardDetailsInView(rewardDetails = details)
                        layoutManager?.onRestoreInstanceState(savedState)
                    }
                }, { error ->
                    val option = Some(error)
                    // Every error goes to a handler from createUserAbortErrorHandler, which is
                    // given finish as its callback. The Some wrapper is unwrapped straight away,
                    // so the handler receives the error itself.
                    val handler = createUserAbortErrorHandler {
                        this.finish()
                    }
                    option.getOrNull()?.let { handler(it) } ?: None
                })
    }

    /**
     * Runs on every successful load. It reports the view, resets the share action and rebuilds all
     * rows from the new details.
     */
    private fun showRewardDetailsInView(rewardDetails: RewardDetails) {
        // Repeated refreshes that return details equal to ones already reported send no further
        // analytics events.
        memoRewardDetails(rewardDetails)

        // The share config is replaced on each render, so the share item always uses the latest
        // details.
        shareToolbarMixin.setShareConfig(wrapObservable {
            // The image passed to the dialog comes from getRewardImageURLOrDefault, so a
            // "RewardImages" content URL is preferred over rewardImageURL.
            ShareItDialog(
                    this,
                    rewardDetails.getRewardImageURLOrDefault(),
                    rewardDetails.rewardTitle,
                    rewardDetails.rewardOffer,
                    2,
                    callbackManager,
                    getString(R.string.reward),
                    rewardDetails.rewardId,
                    null
            ).show()

            // The share event is logged as soon as the dialog is shown, whether or not the user
            // finishes sharing.
            val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, rewardDetails.rewardId)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.reward)
            firebaseAnalytics.logEvent("share", bundle)
        })

        // Rows appear in a fixed order: the header delegate, zero or one places row, the detail
        // items, then zero or one feedback row.
        recyclerView.adapter = RowAdapter(listOf(
                listOf(RewardDetailsDelegate(locationMixin, rewardDetails)),
                rewardDetails.buildPlacesItems(),
                rewardDetails.detailsListItem(this),
                rewardDetails.buildFeedbackItems()
        ).flatten())
    }

    override fun onResume() {
        super.onResume()
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    /**
     * Both helpers add their items to the menu. Returning true makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        mobileIdToolbarMixin.inflateMenu(menu)
        shareToolbarMixin.inflateMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The mobile ID helper gets the first chance at a selection, then the share helper, then
        // the default handling (for example, the up arrow).
        return if (mobileIdToolbarMixin.onMenuItemSelected(item)) {
            true
        } else {
            shareToolbarMixin.onMenuItemSelected(item) || super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Because && short-circuits, the back stack is not popped when isMobileIdShown returns
        // true. The screen closes only when that call is false and no fragment entry was popped.
        if (mobileIdToolbarMixin.isMobileIdShown(this).not() &&
                supportFragmentManager.popBackStackImmediate().not()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both receivers get every result, so the Facebook share callbacks and the location
        // requester each see their own request codes.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the permission reply to the location requester that asked for it.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun fetchRewardDetails(location: Location): Single<RewardDetails> {
        // A "location" extra, if present, supplies Latitude and Longitude. DeviceLatitude,
        // DeviceLongitude and the accuracy always come from the given device fix.
        val location2: Location = intent.getParcelableExtra("location") ?: location
        val service = retrofit.create(GetRewardDetailsService::class.java)

        // The accuracy is multiplied by 3.28; for example, 10 m becomes about "32.8". A blank
        // RewardEarnedId is sent through nullIfBlank. The request is wrapped by withConnectivity.
        return withConnectivity(service.rewardDetailsRequest(RewardDetailsRequestBody(
                RewardId = intent.getStringExtra("rewardId"),
                InfoId = intent.getStringExtra("InfoID"),
                LoyaltyConsumerId = intent.getStringExtra("LoyaltyConsumerId"),
                BrandedApp_Id = this.getRetailerName(),
                DeviceLatitude = location.latitude.toString(),
                DeviceLongitude = location.longitude.toString(),
                // accuracy converted from meters to feet
                GPSAccuracyInFeet = (location.accuracy * 3.28f).toString(),
                RewardEarnedId = nullIfBlank(intent.getStringExtra("RewardEarnedId")),
                Latitude = location2.latitude.toString(),
                Longitude = location2.longitude.toString(),
                LoginId = AllPointRewardsApplication.deviceIdentifier,
                DeviceId = deviceIdOf(this),
                AppRetailerId = intent.getStringExtra("AppRetailerId")
        )
        ))
                .flatMap {
                    // The response is passed through getOniErrorSingle, and the Single it returns
                    // becomes the result.
                    it.getOniErrorSingle()
                }
    }

    /**
     * Gives an empty list when there are no detail categories or none is named
     * "GetPlacesByRewardId". Otherwise it gives one row, titled with that category's Name ("" if
     * null) and showing the formatted distance.
     */
    private fun RewardDetails.buildPlacesItems(): List<ActionListItem> {
        val categories = rewardDetailCategories ?: return emptyList()
        val places = categories.findDetailCategory("GetPlacesByRewardId")
                ?: return emptyList()

        return listOf(
                ActionListItem(
                        context = this@MyRewardsDetailsScreen,
                        iconResId = R.drawable.ic_room_blue_24dp,
                        title = places.Name ?: "",
                        detail = formatDistance(distance, this@MyRewardsDetailsScreen),
                        onClick = {
                            val bundleExtras = arrayOf(
                                    "dealId" to rewardId,
                                    "headerValue" to rewardTitle,
                                    "navigatedFromRewardScreen" to true,
                                    "placeList" to placeList?.let { arrayListOf(*it) },
                                    "location" to this@MyRewardsDetailsScreen.intent.getParcelableExtra<Location>("location")
                            )
                            val intent = Intent(this@MyRewardsDetailsScreen, PlacesListScreen::class.java)
                            if (bundleExtras.isEmpty().not()) {
                                // placeList is copied into an ArrayList, or left null if it is
                                // absent. The "location" extra is taken from this screen's intent
                                // as it stands.
                                putIntentExtras(intent, bundleExtras)
                            }
                            startActivity(intent)
                        })
        )
    }

    /**
     * Same rule as the places row, but for a category named "SubmitFeedback". The row has no
     * detail text.
     */
    private fun RewardDetails.buildFeedbackItems(): List<ActionListItem> {
        val categories = rewardDetailCategories ?: return emptyList()
        val feedback = categories.findDetailCategory("SubmitFeedback")
                ?: return emptyList()

        // On click, a rewardId that does not parse as an Int becomes -1: "123" gives 123, while
        // "abc" or null gives -1. A null title becomes "". The feedback intent is wrapped by
        // createRegisterIntent before it starts.
        return listOf(
                ActionListItem(
                        context = this@MyRewardsDetailsScreen,
                        iconResId = R.drawable.ic_chat_bubble_blue_24dp,
                        title = feedback.Name ?: "",
                        detail = "",
                        onClick = {
                            val feedbackCategory = Feedback.Reward
                            val ctx = this@MyRewardsDetailsScreen
                            val rewardId = this@buildFeedbackItems.rewardId?.toIntOrNull() ?: -1
                            val title = this@buildFeedbackItems.rewardTitle ?: ""
                            val registerFeedback = feedbackCategory.newIntent(
                                    ctx,
                                    rewardId,
                                    title)
                            startActivity(createRegisterIntent(registerFeedback))
                            overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
                        }
                )
        )
    }


}

/**
 * Runs func once for each distinct argument; a later call with an equal argument returns the first
 * result.
 */
private fun <A, T> memoize(func: (A) -> T): (A) -> T {
    // Each memoized function owns its own map, and the map is never cleared. Because getOrPut
    // recomputes when the stored value is null, a func that returns null is run again on every
    // call.
    val results = HashMap<A, T>()
    return { a -> results.getOrPut(a) { func(a) } }
}

/**
 * Finds the first content whose contentType equals "RewardImages" ignoring case, so "rewardimages"
 * also matches, and returns its url. If no content matches or that url is null, it returns
 * rewardImageURL instead.
 */
inline fun RewardDetails.getRewardImageURLOrDefault(): String? {
    return this.rewardContents
            ?.firstOrNull { it?.contentType?.equals("RewardImages", ignoreCase = true) == true }
            ?.url
            ?: rewardImageURL
}
