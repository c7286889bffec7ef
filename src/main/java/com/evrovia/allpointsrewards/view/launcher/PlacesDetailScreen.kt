/*
 * Shows the details of one place, loaded from the places service using the ids passed in the
 * launching intent, as a scrolling list of rows plus a check-in button and toolbar actions for
 * mobile id, sharing and favorites. onCreate builds the helper objects and services, onStart
 * starts a load that onStop disposes, and the swipe-to-refresh gesture replaces that load with a
 * new one. Each loaded response flows through updatePlaceDetails, which logs the view once, sets
 * up sharing and favorites, rebuilds the adapter from the detail, map, directions and category
 * rows, and decides whether check-in is offered. Activity results and permission results are
 * passed on to the login, Facebook and location helpers.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.facebook.CallbackManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.config.isCheckInEnabled
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.utility.share.ShareItDialog
import com.evrovia.allpointsrewards.functional.conditional.whenTrue
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.GetPlaceDetailsBody
import com.evrovia.allpointsrewards.model.PlaceDetailCategories
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.SetAttributesResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.checkInScreen.checkIn
import com.evrovia.allpointsrewards.view.checkInScreen.checkWithinStoreRadius
import com.evrovia.allpointsrewards.view.checkInScreen.showCheckInResult
import com.evrovia.allpointsrewards.view.feedback.Feedback
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithProgressDialog
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.place_detail_activity.*
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Retrofit
import java.io.Serializable

/**
 * Implements ActivityLocationSource by exposing locationMixin, which the check-in flow uses to get
 * the device location after the login step.
 */
class PlacesDetailScreen : MixpanelActivity(), ActivityLocationSource {
    private lateinit var toolbarMixin: ToolbarMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper
    private lateinit var shareToolbarMixin: ShareActionMixin
    private lateinit var loginIdMixin: LoginFlow
    private lateinit var favoriteToolbarMixin: FavoriteMenuPresenter
    private lateinit var facebookCallbackManager: CallbackManager
    /**
     * Holds the current details load; it is first assigned in onStart, so onStop and the refresh
     * listener rely on onStart having run before them.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var checkInService: CheckInService
    override lateinit var locationMixin: LocationAccessRequester

    /**
     * Set in onCreate from the application's api client and used for the place details and
     * check-in services; reading it before onCreate throws because it is lateinit.
     */
    lateinit var retrofit: Retrofit

    // Tracks each place only once per response.
    private val placeViewedCache = mutableMapOf<PlaceDetailsResponse, Unit>()
    /**
     * The cache is keyed by the response object itself, so whether a refreshed response is logged
     * again depends on PlaceDetailsResponse's equality; an equal response is skipped.
     */
    private val placeViewedLogger: (PlaceDetailsResponse) -> Unit = { placeDetails ->
        if (placeViewedCache[placeDetails] == null) {
            Event.PlaceViewed.sendWithProperties(this, mapOf(
                    MixpanelKeys.placeId to placeDetails.placeId,
                    MixpanelKeys.placeName to placeDetails.placeName,
                    MixpanelKeys.placeAddress to placeDetails.address1,
                    MixpanelKeys.placeCity to placeDetails.city,
                    MixpanelKeys.placeState to placeDetails.state,
                    MixpanelKeys.placePhone to placeDetails.phone,
                    MixpanelKeys.isFavorite to placeDetails.isFavorite))
            // Sends the same view to Firebase as a view_item event, with the address, city and
            // state joined by commas into one location value.
            val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
            val bundle = Bundle()
            bundle.putString("item_id", placeDetails.placeId)
            bundle.putString("item_name", placeDetails.placeName)
            bundle.putString("location", "${placeDetails.address1}, ${placeDetails.city}, ${placeDetails.state}")
            bundle.putString("content_type", ScreenNames.place)
            firebaseAnalytics.logEvent("view_item", bundle)
            // The response is marked as logged only after both analytics events have been sent.
            placeViewedCache[placeDetails] = Unit
        }
    }

    /**
     * Initializes the views, toolbar mixins and services.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.place_detail_activity)
        toolbarMixin = ToolbarMixin(this)
        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        shareToolbarMixin = ShareActionMixin(this)
        loginIdMixin = LoginFlow(this)
        // FavoriteMenuPresenter is built with the login flow, so loginIdMixin must be created
        // before it.
        favoriteToolbarMixin = FavoriteMenuPresenter(this, loginIdMixin)
        locationMixin = LocationAccessRequester(this)
        facebookCallbackManager = CallbackManager.Factory.create()
        toolbarMixin.setupToolbar { setDisplayHomeAsUpEnabled(true); setTitle("") }
        retrofit = AllPointRewardsApplication.getInstance().apiClient.retrofit
        // The check-in service is created once here, while getPlaceDetailsData creates a places
        // service on every load.
        checkInService = retrofit.create(CheckInService::class.java)
        swipe_refresh_layout.setColorSchemeColors(ContextCompat.getColor(this, R.color.toolbar))
        swipe_refresh_layout.setOnRefreshListener {
            // Disposes the running load before starting a new one, so a slower earlier load can no
            // longer update the list after the refresh.
            onStartDisposable.dispose()
            onStartDisposable = refreshPlaceDetails()
        }
        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    /**
     * Loads the place details each time the screen is started.
     */
    override fun onStart() {
        super.onStart()
        onStartDisposable = refreshPlaceDetails()
    }

    /**
     * Disposes the request started in onStart.
     */
    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    /**
     * The two callbacks turn the swipe spinner on when the load starts and off when it ends, and a
     * successful result is handed to updatePlaceDetails.
     */
    private fun refreshPlaceDetails(): Disposable = getPlaceDetailsData()
            .compose(wrapSingleWithCallbacks(
                    {
                        swipe_refresh_layout.setRefreshing(true)
                    },
                    {
                        swipe_refresh_layout.setRefreshing(false)
                    }))
            .subscribe({ placeDetails ->
                recycler_view.layoutManager.also {
                    // Saves the list's layout state before the adapter is replaced and restores it
                    // afterwards, so a refresh keeps the scroll position instead of jumping back
                    // to the top.
                    val parcelable = it?.onSaveInstanceState()
                    updatePlaceDetails(placeDetails)
                    it?.onRestoreInstanceState(parcelable)
                }
            }, {
                // On failure the error goes to the combined error handler with a finish block that
                // closes this screen; the lambda's result is discarded.
                Some(it).getOrNull()?.let(createCombinedErrorHandler(finishBlock = {
                    finish()
                })) ?: None
            })

    private fun updatePlaceDetails(placeDetails: PlaceDetailsResponse) {
        placeViewedLogger(placeDetails)
        shareToolbarMixin.setShareConfig(wrapObservable {
            ShareItDialog(
                    this@PlacesDetailScreen,
                    placeDetails.imageName,
                    listOf(placeDetails.city, placeDetails.state).flatMap {
                        // Builds the share subtitle from city and state, dropping null or blank
                        // parts; for example city Austin with a blank state gives Austin, while
                        // both present give Austin, TX through joinToString's default comma
                        // separator.
                        if (it.isNullOrBlank()) emptyList() else listOf(it)
                    }.joinToString(),
                    placeDetails.placeName,
                    3,
                    facebookCallbackManager,
                    getString(R.string.place),
                    placeDetails.placeId,
                    null).show()
        })
        // A missing favorite flag counts as not favorite.
        val isFavorite = placeDetails.isFavorite ?: false
        // Passes two request factories, one that marks the place as a favorite and one that clears
        // it; missing ids are sent as empty strings.
        favoriteToolbarMixin.emitConfig(
                favoriteConfig(isFavorite,
                        favoriteErrorObservable(placeDetails.placeId.orEmpty(), placeDetails.googlePlaceId.orEmpty(),
                                placeDetails.googlePlaceReferenceId.orEmpty(), true), favoriteErrorObservable(placeDetails.placeId.orEmpty(), placeDetails.googlePlaceId.orEmpty(), placeDetails.googlePlaceReferenceId.orEmpty(), false)))

        // Rebuilds the whole adapter on each load in a fixed order: detail header, map,
        // directions, then category rows; the map and directions parts add nothing when the
        // coordinates are missing.
        recycler_view.adapter = RowAdapter(listOf(
                listOf(PlaceDetailsAdapter(this, placeDetails)),
                placeMapRow(placeDetails),
                directionsRow(placeDetails),
                itemRows(placeDetails)
        ).flatten())

        val (checkinVisibility, checkinListener) = when {
            // Hides the button when either whenTrue result is null, checking the app-wide check-in
            // flag and the place's own flag; a null place flag counts as false.
            whenTrue(isCheckInEnabled) == null || whenTrue(placeDetails.checkinEnabled == true) == null -> View.GONE to null
            else -> {
                // Both coordinates must parse as doubles; a null or non-numeric latitude or
                // longitude also hides the button.
                val placeLatLong = placeDetails.latitude?.toDoubleOrNull()?.let { latitude ->
                    placeDetails.longitude?.toDoubleOrNull()?.let { longitude -> LatLng(latitude, longitude) }
                }
                if (placeLatLong == null) {
                    View.GONE to null
                } else {
                    // On click, the login step runs first; a Left result ends the chain with an
                    // empty Maybe so nothing more happens, while Right goes on to fetch the device
                    // location.
                    View.VISIBLE to View.OnClickListener { _ ->
                        loginIdMixin.getLoginSingle().flatMapMaybe { path ->
                            when (path) {
                                is Left -> io.reactivex.Maybe.empty<Location>()
                                is Right -> locationMixin.getLocation()
                            }
                        }.flatMap { location: Location ->
                            checkWithinStoreRadius(checkInService,
                                    placeDetails.placeId.orEmpty(), LatLng(placeLatLong.latitude, placeLatLong.longitude), location).flatMap {
                                // Check-in is sent only after the radius check succeeds, because
                                // it runs inside that Single's flatMap; a failed radius check
                                // skips it and reaches the error callback.
                                checkIn(checkInService,
                                        placeDetails.placeId.orEmpty(), location)
                            }.toMaybe()
                        }.compose(maybeWithProgressDialog(getString(R.string.processing_with_ellipsis)))
                                .observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
                                    btnCheckin.isEnabled = false
                                    // The button is disabled just before the result is shown, so
                                    // the same rendering cannot check in twice.
                                    showCheckInResult(result) {}
                                }, {
                                    // Errors go to the combined handler with an empty finish
                                    // block, so unlike a failed load the screen stays open.
                                    Some(it).getOrNull()?.let(createCombinedErrorHandler(finishBlock = {
                                    })) ?: None
                                })
                    }
                }
            }
        }
        // Listener and visibility are both reset on every load, so a place that loses check-in
        // support hides the button and drops its old listener.
        btnCheckin.setOnClickListener(checkinListener)
        btnCheckin.visibility = checkinVisibility

    }

    /**
     * Returns a function of the login id so the caller supplies it later. On success the parsed
     * response is discarded and the stream completes with no items; any failure, including a JSON
     * parse error, becomes a single item holding the error's toString text, so an emitted string
     * means the request failed.
     */
    private fun favoriteErrorObservable(placeId: String, googlePlaceId: String, googlePlaceReferenceId: String, isFavorite: Boolean): (String) -> io.reactivex.Observable<String> = { loginId: String ->
        val uri = Uri.parse(
                "${AppConstants.baseUrl}ComponentsService.svc/SetMemberPlaceAttributes")
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val request = PlacesRequest().apply {
            deviceId = deviceIdOf(this@PlacesDetailScreen)
            this.loginId = loginId
            this.PlaceId = placeId
            this.GooglePlaceId = googlePlaceId
            this.GooglePlaceReferenceId = googlePlaceReferenceId
            // The flag is sent as the text true or false rather than as a JSON boolean.
            this.IsFavorite = isFavorite.toString()
        }
        postRequestSingle(uri, RequestBody.create(mediaType, toJson(request)))
                .map { gsonInstance.fromJson(it, SetAttributesResponse::class.java) }
                .toObservable()
                .flatMap { io.reactivex.Observable.empty<String>() }
                .onErrorResumeNext(io.reactivex.functions.Function { error: Throwable -> io.reactivex.Observable.just(error.toString()) })
    }

    /**
     * Sends the place id, Google place id and reference id from the launching intent with two
     * device identifiers; the extra keys must match exactly, including the capitalised
     * GooglePlaceReferenceId. withConnectivity wraps the request, and each response is replaced by
     * what its oniErrorSingle emits, so that Single decides success or failure.
     */
    private fun getPlaceDetailsData(): Single<PlaceDetailsResponse> = withConnectivity(retrofit
            .create(PlacesService::class.java)
            .getPlaceDetails(GetPlaceDetailsBody(
                    intent.getStringExtra("placeId"),
                    intent.getStringExtra("googlePlaceId"),
                    intent.getStringExtra("GooglePlaceReferenceId"),
                    AllPointRewardsApplication.deviceIdentifier,
                    deviceIdOf(this))))
            .flatMap { it.oniErrorSingle }


    /**
     * Builds the directions row.
     */
    private fun directionsRow(placeDetails: PlaceDetailsResponse): List<ActionListItem> =
        if (placeDetails.latitude?.toDoubleOrNull() == null || placeDetails.longitude?.toDoubleOrNull() == null) emptyList() else listOf(
            ActionListItem(
                this,
                R.drawable.ic_directions_blue_24dp,
                getString(R.string.directions), "",
                {
                    // Opens a maps directions URL through an ACTION_VIEW intent using the raw
                    // latitude and longitude strings; for example 40.7 and -74.0 give
                    // destination=40.7,-74.0. The row exists only when both parse as doubles.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${placeDetails.latitude},${placeDetails.longitude}")
                        )
                    )
                }
            )
        )

    /**
     * Builds the map row, or no row when the place has no valid coordinates.
     */
    private fun placeMapRow(placeDetails: PlaceDetailsResponse): List<MapListItem> {
        val storeLat = placeDetails.latitude?.toDoubleOrNull()
        val storeLong = placeDetails.longitude?.toDoubleOrNull()
        if (storeLat == null || storeLong == null) {
            return emptyList()
        }
        val placeLatLong = LatLng(storeLat, storeLong)


        // Shows the store at zoom level 15 with one marker; tapping opens DealsMapScreen with this
        // place as the only entry in dealArrayList.
        return listOf(
                MapListItem(
                        this,
                        placeLatLong,
                        15f,
                        listOf(MarkerOptions().position(placeLatLong)),
                        {
                            // screenMode is copied from this screen's own intent, and -1 is passed
                            // on when that extra is absent; detailMode is always 1.
                            val intent = Intent(this, DealsMapScreen::class.java)
                                    .putExtra("ActivityName", DealsMapScreen::class.java as Serializable)
                                    .putExtra("headerValue", placeDetails.placeName)
                                    .putExtra("placeId", placeDetails.placeId)
                                    .putParcelableArrayListExtra("dealArrayList", arrayListOf(placeDetails))
                                    .putExtra("detailMode", 1)
                                    .putExtra("screenMode", getIntent().getIntExtra("screenMode", -1))
                            startActivity(intent)
                        }
                )
        )
    }


    /**
     * Builds the item rows from the place detail categories, grouped by their group ids.
     */
    private fun itemRows(response: PlaceDetailsResponse): List<ActionListItem> {
        // A null category array gives no category rows.
        val categories = response.placeDetailCategories?.toList() ?: emptyList()
        // Filters by group id ignoring case and keeps the response order; a category with a null
        // GroupId matches no group, and one matching no listed id is left out.
        val inGroups: List<PlaceDetailCategories>.(List<String>) -> List<PlaceDetailCategories> = { groupIds ->
            flatMap { item ->
                if (groupIds.any { groupId -> item.GroupId?.equals(groupId, true) == true }) listOf(item) else emptyList()
            }
        }
        // Rows appear group by group, first filter, then the two ids of the second, then the
        // third, so a category's position depends on its group before its order in the response.
        return listOf(
                categories.inGroups(listOf("99999904")).map {
                    // The icon lookup lowercases the name and asks for a drawable named
                    // icn_detail_ plus that name, so Parking looks up icn_detail_parking;
                    // getIdentifier returns 0 when none exists, which falls back to
                    // icn_detail_promopage. Rows in this group do nothing when tapped.
                    ActionListItem(
                            this,
                            it.Name?.toLowerCase()?.let { name ->
                                resources.getIdentifier("icn_detail_$name", "drawable", packageName).takeIf { id -> id != 0 }
                            } ?: R.drawable.icn_detail_promopage,
                            it.Name ?: "", "",
                            {})
                },
                categories.inGroups(listOf("99999900", "99999901")).map {
                    ActionListItem(
                            this,
                            it.Name?.toLowerCase()?.let { name ->
                                resources.getIdentifier("icn_detail_$name", "drawable", packageName).takeIf { id -> id != 0 }
                            } ?: R.drawable.icn_detail_promopage,
                            it.Name ?: "", "",
                            {
                                // Information is compared in upper case against three action
                                // names, so the match ignores case; any other or null value makes
                                // the tap do nothing.
                                val information = it.Information?.toUpperCase()
                                if (information == "GetDealsByPlaceID".toUpperCase()) {
                                    // The deals and rewards screens receive the place id, the name
                                    // and the location parcelable forwarded from this screen's
                                    // intent.
                                    startActivity(Intent(this, PlacesDealScreen::class.java).putExtra("placeId", response.placeId)
                                            .putExtra("headerValue", response.placeName).putExtra("location", getIntent().getParcelableExtra<Parcelable>
                                            ("location")))
                                } else if (information == "GetRewardListByPlaceId".toUpperCase()) {
                                    startActivity(Intent(this, MyRewardsScreen::class.java).putExtra("placeId", response.placeId)
                                            .putExtra("headerValue", response.placeName).putExtra("location", getIntent().getParcelableExtra<Parcelable>
                                            ("location")))
                                } else if (information == "SubmitFeedback".toUpperCase()) {
                                    // Feedback needs a numeric place id, and a missing or
                                    // non-numeric id is sent as 0; the feedback intent is wrapped
                                    // by createRegisterIntent and opened with a custom transition.
                                    startActivity(createRegisterIntent(
                                            Feedback.Place.newIntent(this,
                                                    response.placeId?.toIntOrNull() ?: 0,
                                                    response.placeName ?: "")))
                                    overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
                                }
                            })
                },
                categories.inGroups(listOf("99999902")).map {
                    ActionListItem(
                            this,
                            it.Name?.toLowerCase()?.let { name ->
                                resources.getIdentifier("icn_detail_$name", "drawable", packageName).takeIf { id -> id != 0 }
                            } ?: R.drawable.icn_detail_promopage,
                            it.Name ?: "", "",
                            {
                                // Information is used as the page URL and the category name as the
                                // title; a null Information makes the tap do nothing.
                                it.Information?.let { information ->
                                    WebViewActivity.start(this, webUrl = information, title = it.Name)
                                }
                            })
                }
        ).flatten()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so the listener is active only while the screen
        // is in the foreground.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    /**
     * Menu items are added in the order mobile id, share, favorite; returning true shows the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        mobileIdToolbarMixin.inflateMenu(menu)
        shareToolbarMixin.inflateMenu(menu)
        favoriteToolbarMixin.emitMenu(menu)
        return true
    }

    /**
     * Handlers are tried in order and the first that returns true ends the chain; items none of
     * them handle, such as the up arrow, go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            mobileIdToolbarMixin.onMenuItemSelected(item) ||
                    shareToolbarMixin.onMenuItemSelected(item) ||
                    favoriteToolbarMixin.onFavoriteItemSelected(item) ||
                    super.onOptionsItemSelected(item)

    /**
     * A back press is first checked against the mobile id display, then pops a fragment if the
     * back stack has one, and only otherwise leaves the screen.
     */
    override fun onBackPressed() {
        when {
            mobileIdToolbarMixin.isMobileIdShown(this) -> {}
            supportFragmentManager.popBackStackImmediate() -> {}
            else -> super.onBackPressed()
        }
    }

    /**
     * Activity result callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // takeUnless yields null when the Facebook callback manager handled the result, so the
        // login helper sees only results Facebook did not take.
        facebookCallbackManager.takeUnless {
            it.onActivityResult(requestCode, resultCode, data)
        }?.apply {
            loginIdMixin.onActivityResult(requestCode, resultCode, data)
        }

        // The location helper receives every activity result, whether or not Facebook or login
        // handled it.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Request permission callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the location helper receives permission results on this screen.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
