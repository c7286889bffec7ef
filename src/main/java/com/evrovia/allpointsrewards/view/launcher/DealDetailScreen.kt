/*
 * Shows one deal's details: the activity gets a location from locationMixin, posts it with the
 * intent's deal id to one of two deal-detail services, and rebuilds a RecyclerView from the reply.
 * For a child game deal the load runs once from onCreate and is disposed in onDestroy, with
 * pull-to-refresh off; otherwise it runs on every onStart, is disposed in onStop and can be rerun
 * by swiping. A reply either hands a parent deal to ParentDealLauncher and closes this screen, or
 * feeds new configs to the share and favorite toolbar helpers and builds the list rows. Menu
 * inflation, item selection, activity results and back presses are passed on to those helpers in a
 * fixed order.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import com.facebook.CallbackManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.utility.share.ShareItDialog
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsDetailsRequestBody
import com.evrovia.allpointsrewards.model.DealsRequest
import com.evrovia.allpointsrewards.model.FavoriteResponse
import com.evrovia.allpointsrewards.model.GetChildDealDetailsService
import com.evrovia.allpointsrewards.model.GetDealsDetailsService
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.feedback.Feedback
import com.evrovia.allpointsrewards.view.formatDistance
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.parentDeal.ParentDealLauncher
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.riiser.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Retrofit

/**
 * Uses the deal id and optional "location" Parcelable from its intent and, for child game deals,
 * the "gameType" extra.
 */
class DealDetailScreen : MixpanelActivity(), ActivityLocationSource {

    /**
     * Overrides ActivityLocationSource; it supplies getLocation and needs permission and activity
     * results forwarded to it, as done below.
     */
    override lateinit var locationMixin: LocationAccessRequester
    /**
     * Set in onCreate from the application's API client and used by fetchDealDetails to create
     * both services.
     */
    lateinit var retrofit: Retrofit
    private lateinit var toolbarMixin: ToolbarMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper
    private lateinit var shareToolbarMixin: ShareActionMixin
    private lateinit var loginIdMixin: LoginFlow
    private lateinit var favoriteToolbarMixin: FavoriteMenuPresenter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Created with the activity; passed to ShareItDialog and given the activity results that
     * loginIdMixin does not claim.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Assigned only for child game deals, and disposed in onDestroy only under the same check, so
     * the lateinit is read only after it is set.
     */
    private lateinit var onCreateDisposable: Disposable
    /**
     * Assigned in onStart and on swipe for other deals; onStop disposes it under the same check.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deal_detail_activity)
        toolbarMixin = ToolbarMixin(this)
        toolbarMixin.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            // An empty title leaves the toolbar free for the navigation icon and menu items.
            setTitle("")
        }

        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        shareToolbarMixin = ShareActionMixin(this)
        loginIdMixin = LoginFlow(this)
        favoriteToolbarMixin = FavoriteMenuPresenter(this, loginIdMixin)
        locationMixin = LocationAccessRequester(this)

        if (isChildGameDeal(this)) {
            // Child game deals show a close icon in place of the default up arrow.
            toolbarMixin.toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp))
        }

        val allPointRewardsApplication = AllPointRewardsApplication.getInstance()
        retrofit = allPointRewardsApplication.apiClient.retrofit

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            // Pull-to-refresh is disabled for child game deals; the listener still checks and, for
            // them, only clears the spinner.
            isEnabled = !isChildGameDeal(this@DealDetailScreen)
            setColorSchemeColors(ContextCompat.getColor(this@DealDetailScreen, R.color.toolbar))
            setOnRefreshListener {
                if (!isChildGameDeal(this@DealDetailScreen)) {
                    // The running load is disposed first so its late reply cannot replace the
                    // adapter after the new one starts.
                    onStartDisposable.dispose()
                    onStartDisposable = refreshDealDetails()
                } else {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            addItemDecoration(DividerItemDecoration(this@DealDetailScreen, DividerItemDecoration.VERTICAL))
        }

        if (isChildGameDeal(this)) {
            // Child game deals load once here, so returning from another screen does not refetch
            // them.
            onCreateDisposable = refreshDealDetails()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!isChildGameDeal(this)) {
            // Each start of a non-child deal adds 1 to the feedback counter before the details
            // load.
            FeedbackHelper.incrementFeedbackCounter(this, 1)
            onStartDisposable = refreshDealDetails()
        }
    }

    override fun onStop() {
        super.onStop()
        if (!isChildGameDeal(this)) {
            onStartDisposable.dispose()
        }
    }

    private fun refreshDealDetails(): Disposable {
        // Chains the location Maybe into the details Single, shows the spinner from subscribe
        // until the stream finishes, and returns the Disposable so the lifecycle methods can stop
        // it.
        return locationMixin.getLocation()
            .flatMap { location -> fetchDealDetails(location).toMaybe() }
            .compose(maybeWithCallbacks(
                onSubscribed = { swipeRefreshLayout.isRefreshing = true },
                onFinish = { swipeRefreshLayout.isRefreshing = false }
            ))
            .subscribe(
                { dealDetailsResponse ->
                    // keep the scroll position across the adapter swap
                    val layoutManager = recyclerView.layoutManager
                    val savedState = layoutManager?.onSaveInstanceState()
                    updateDealDetails(dealDetailsResponse)
                    layoutManager?.onRestoreInstanceState(savedState)
                },
                { e ->
                    val error: Option<Throwable> = Some(e)
                    // The combined error handler gets finish() as its finishBlock, so errors it
                    // resolves that way close this screen.
                    val handleError = createCombinedErrorHandler(finishBlock = { finish() })
                    error.getOrNull()?.let(handleError) ?: None
                }
            )
    }

    private fun updateDealDetails(dealDetailsResponse: DealDetailsResponse) {
        // A parent deal with a user action, opened outside a child game, goes to
        // ParentDealLauncher; returning here skips analytics and every UI update.
        if (dealDetailsResponse.userAction != null && dealDetailsResponse.isParent == true && !isChildGameDeal(this)) {
            ParentDealLauncher.launch(this, dealDetailsResponse)
            finish()
            return
        }

        // Sent before the UI changes; the tracker itself skips responses it has already seen.
        offerViewedTracker(dealDetailsResponse)

        // With canShare true the share action gets a block that shows ShareItDialog and logs a
        // Firebase SHARE event with the deal id and type label; otherwise it gets default.
        shareToolbarMixin.setShareConfig(if (dealDetailsResponse.canShare == true) {
            wrapObservable {
                ShareItDialog(
                    this,
                    dealDetailsResponse.imageUrl,
                    dealDetailsResponse.dealName,
                    dealDetailsResponse.featureBox,
                    0,
                    callbackManager,
                    getString(R.string.deal),
                    dealDetailsResponse.dealId,
                    null
                ).show()
                val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, dealDetailsResponse.dealId)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
                    getDealTypeLabel(this, dealDetailsResponse))
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params)
            }
        } else {
            default
        })

        // With canFavorite true the favorite helper gets the current state (null counts as false)
        // and two request factories, one setting the favorite and one clearing it; a null dealId
        // is sent as an empty string.
        val favoriteConfig = if (dealDetailsResponse.canFavorite == true) {
            favoriteConfig(
                isFavorite = dealDetailsResponse.isFavorite ?: false,
                isFavoriteObservable = favoriteErrorObservable(dealDetailsResponse.dealId ?: "", true),
                isNotFavoriteObservable = favoriteErrorObservable(dealDetailsResponse.dealId ?: "", false)
            )
        } else {
            emptyConfig
        }
        favoriteToolbarMixin.emitConfig(favoriteConfig)

        // Row order is the detail header, the places row (zero or one), the category rows from
        // detailsListItem, then the feedback row (zero or one).
        val listItems = listOf(
            listOf(DealDetailsAdapter(this, toolbarMixin, dealDetailsResponse)),
            placesListItem(dealDetailsResponse),
            dealDetailsResponse.detailsListItem(this),
            feedbackListItem(dealDetailsResponse)
        ).flatten()
        // A new adapter per reply; the scroll state saved in refreshDealDetails is restored after
        // this assignment.
        recyclerView.adapter = RowAdapter(listItems)
    }

    /**
     * Runs once per distinct response (a set of the responses seen), unlike the rest of
     * updateDealDetails.
     */
    private val offerViewedTracker: (DealDetailsResponse) -> Unit = mutableSetOf<DealDetailsResponse>().let { seen -> { details -> if (seen.add(details)) {
        // The set lives as long as the activity, so a refresh whose reply equals an earlier one
        // sends nothing; equality is whatever DealDetailsResponse.equals defines.
        val properties = mutableMapOf<String, Any?>(
            MixpanelKeys.offerId to details.dealId,
            MixpanelKeys.offerType to details.featureBox,
            MixpanelKeys.offerTitle to details.dealName
        )
        // Child game deals report the intent's "gameType" extra, other deals their favorite state,
        // never both.
        if (isChildGameDeal(this)) {
            properties[MixpanelKeys.gameType] = intent.getStringExtra("gameType")
        } else {
            properties[MixpanelKeys.isFavorite] = details.isFavorite
        }
        Event.OfferViewed.sendWithProperties(this, properties)

        val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, details.dealId)
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, details.featureBox)
        params.putString(ItemParams.itemDescription, details.dealName)
        // The content type is always the offer screen name, while the category carries the deal
        // type label.
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.offer)
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, getDealTypeLabel(this, details))
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
    } } }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only between onResume and onPause, so it never
        // outlives the visible screen.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Each helper adds its own items; returning true shows the menu.
        mobileIdToolbarMixin.inflateMenu(menu)
        shareToolbarMixin.inflateMenu(menu)
        favoriteToolbarMixin.emitMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The first helper that claims the item wins, checked in the order mobile ID, share,
        // favorite.
        return when {
            mobileIdToolbarMixin.onMenuItemSelected(item) -> true
            shareToolbarMixin.onMenuItemSelected(item) -> true
            favoriteToolbarMixin.onFavoriteItemSelected(item) -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * popBackStackImmediate runs only when isMobileIdShown returns false, because && stops at the
     * first false operand.
     */
    override fun onBackPressed() {
        // Back is ignored while the mobile ID is shown or while a popped back stack entry takes it.
        if (!mobileIdToolbarMixin.isMobileIdShown(this) && !supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // loginIdMixin sees the result first; only if it returns false does the Facebook callback
        // manager get it.
        if (!loginIdMixin.onActivityResult(requestCode, resultCode, data)) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        // The location helper receives every result, whether or not another handler claimed it.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isChildGameDeal(this)) {
            onCreateDisposable.dispose()
        }
        // The favorite helper is disposed for every deal type, unlike the two load disposables.
        favoriteToolbarMixin.dispose()
    }

    private fun fetchDealDetails(location: Location): Single<DealDetailsResponse> {
        // The map point is the intent's "location" extra when present, else the device fix; the
        // device fix is always used for accuracy and the user's own coordinates.
        val mapLocation = intent.getParcelableExtra<Location>("location") ?: location

        // A missing dealId becomes an error Single, which reaches the error handler in
        // refreshDealDetails rather than throwing here.
        val dealId = intent.getStringExtra("dealId")
            ?: return Single.error(IllegalArgumentException("dealId is null"))

        // Accuracy is multiplied by 3.28, so a 10 m fix is sent as about 32.8; every field is sent
        // as a string.
        val body = DealsDetailsRequestBody(
            dealId,
            // accuracy is sent in feet
            (location.accuracy * 3.28F).toString(),
            location.latitude.toString(),
            location.longitude.toString(),
            mapLocation.latitude.toString(),
            mapLocation.longitude.toString(),
            AllPointRewardsApplication.deviceIdentifier,
            deviceIdOf(this)
        )

        // Child game deals use the child details service; both get the same body.
        val dealsResponse = if (isChildGameDeal(this)) {
            retrofit.create(GetChildDealDetailsService::class.java)
                .childDealDetailsRequest(body)

        } else {
            retrofit.create(GetDealsDetailsService::class.java)
                .dealsDetailsRequest(body)

        }

        // The request is wrapped by withConnectivity, then each reply is passed through its
        // oniErrorSingle before reaching the subscriber.
        return withConnectivity(dealsResponse)
            .flatMap { it.oniErrorSingle }
    }

    /**
     * Adds a places row only when the reply lists a "GetPlacesByDealId" category; its detail is
     * the formatted distance and tapping opens PlacesListScreen with the deal and the intent's
     * original location extra.
     */
    private fun placesListItem(deal: DealDetailsResponse): List<ActionListItem> {
        return deal.dealDetailCategories?.findDetailCategory("GetPlacesByDealId")?.let { detailCategory ->
            listOf(ActionListItem(
                context = this,
                iconResId = R.drawable.ic_room_blue_24dp,
                title = detailCategory.Name ?: "",
                detail = formatDistance(deal.distance, this),
                onClick = {
                    startActivity(Intent(this, PlacesListScreen::class.java)
                        .putExtra("dealId", deal.dealId)
                        .putExtra("PartnerRetailerName", deal.partnerRetailerName)
                        .putExtra("headerValue", deal.featureBox)
                        .putExtra("location", intent.getParcelableExtra<Parcelable>("location")))
                }
            ))
        } ?: emptyList()
    }

    /**
     * Adds a feedback row only for a "SubmitFeedback" category; tapping opens the deal feedback
     * screen through the registration intent, with -1 for a null dealId and an empty name for a
     * null dealName.
     */
    private fun feedbackListItem(deal: DealDetailsResponse): List<ActionListItem> {
        return deal.dealDetailCategories?.findDetailCategory("SubmitFeedback")?.let { detailCategory ->
            listOf(ActionListItem(
                context = this,
                iconResId = R.drawable.ic_chat_bubble_blue_24dp,
                title = detailCategory.Name ?: "",
                detail = "",
                onClick = {
                    val intent = createRegisterIntent(Feedback.Deal.newIntent(this,
                        deal.dealId?.toInt() ?: -1, deal.dealName ?: ""))
                    startActivity(intent)
                    overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
                }
            ))
        } ?: emptyList()
    }

    /**
     * Each returned function posts to SetDealFavorite with the device id, login key, deal id and
     * the wanted state, then parses FavoriteResponse.
     */
    private fun favoriteErrorObservable(dealId: String, isFavorite: Boolean): (String) -> Observable<String> {
        return {
            val uri = Uri.parse("${AppConstants.baseUrl}DealsService.svc/SetDealFavorite")
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val dealsRequest = DealsRequest().apply {
                this.deviceId = deviceIdOf(this@DealDetailScreen)
                this.loginId = this@DealDetailScreen.getLoggedInUserKey()
                this.dealId = dealId
                // The flag goes out as the string "true" or "false".
                this.favorite = isFavorite.toString()
            }
            val requestBody = RequestBody.create(mediaType, toJson(dealsRequest))

            postRequestSingle(uri, requestBody)
                .toObservable()
                .map { gsonInstance.fromJson(it, FavoriteResponse::class.java) }
                .flatMap { response ->
                    if (response.Success == true) {
                        // Success completes with no items; a failure emits one message, the
                        // server's or a generic fallback.
                        Observable.empty<String>()
                    } else {
                        Observable.just(response.ErrorMessage
                            ?: getString(R.string.something_went_wrong_message))
                    }
                }
        }
    }
}
