/*
 * Loads the places tied to a deal or reward and shows them as a list plus a map centred on the
 * first place. onStart takes a location from the intent or asks the location helper, then calls
 * one of two place endpoints, passes each response through getOniErrorSingle and hands the places
 * to showPlaces. showPlaces fills the RecyclerView at once and returns a Completable that waits
 * for the map, configures it and adds a marker from a downloaded bitmap. The subscription made in
 * onStart is disposed in onStop, so the lookup runs again each time the screen becomes visible.
 * Menu, back and preference-listener handling go to MobileIdMenuHelper; permission and activity
 * results go to LocationAccessRequester.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen
import com.evrovia.allpointsrewards.core.utility.CommonUtils
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.GetPlacesByDealIdBody
import com.evrovia.allpointsrewards.model.GetPlacesByRewardIdBody
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.adapter.PlaceAdapter
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.loadBitmap
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapCompletableWithCallbacks
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

/**
 * Implementing ActivityLocationSource requires the public locationMixin below, which onCreate sets
 * before onStart reads it.
 */
class PlacesListScreen : AppCompatActivity(), ActivityLocationSource {

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayout: LinearLayout

    private lateinit var placesService: PlacesService

    private lateinit var toolbarMixin: ToolbarMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    private var selectedPosition: Int = 0

    /**
     * Set in every onStart and disposed in the matching onStop; Android always calls onStart
     * before onStop, so the lateinit is set by then.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var supportMapFragment: SupportMapFragment

    /** From [ActivityLocationSource] */
    override lateinit var locationMixin: LocationAccessRequester

    /**
     * Each of these getters reads the launching intent on every access and yields null when the
     * extra is absent.
     */
    private val dealId
        get() = intent.getStringExtra("dealId")

    private val partnerRetailerName
        get() = intent.getStringExtra("PartnerRetailerName")

    private val intentLocation
        get() = intent.getParcelableExtra<Location>("location")

    private val headerValue
        get() = intent.getStringExtra("headerValue")

    /**
     * Defaults to false, so an intent without this extra uses the deal-id endpoint.
     */
    private val isNavigatedFromRewardScreen
        get() = intent.getBooleanExtra("navigatedFromRewardScreen", false)

    /**
     * Reads the same "location" extra as intentLocation; this one is passed on to the screens
     * started from here.
     */
    private val location
        get() = intent.getParcelableExtra<Location>("location")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the findViewById and findFragmentById calls below, which look up views
        // in this layout.
        setContentView(R.layout.places_screen)

        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        locationMixin = LocationAccessRequester(this)
        toolbarMixin = ToolbarMixin(this)

        toolbarMixin.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.places)
            subtitle = headerValue
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        placesService = AllPointRewardsApplication.getInstance().run { apiClient.retrofit.create(PlacesService::class.java) }
        // The cast throws if the layout has no fragment with this id or it is not a
        // SupportMapFragment.
        supportMapFragment = supportFragmentManager.findFragmentById(R.id.support_map_fragment) as SupportMapFragment

        recyclerView = findViewById(R.id.recycler_view)
        linearLayout = findViewById(R.id.linear_layout)
        progressBar = findViewById(R.id.progress_bar)

        recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    override fun onStart() {
        super.onStart()

        // An intent location is emitted once as Some; otherwise the helper supplies an Option that
        // may be empty, and then latitude and longitude go to the request as null. While
        // subscribed, the content layout is hidden and the progress bar shown, and both are
        // restored on finish. Errors are wrapped in Some and given to the combined error handler
        // with an empty finish block.
        onStartDisposable = (intentLocation?.let { Observable.just<Option<Location>>(Some(it)) } ?: locationMixin.getLocationResult().toObservable())
                .flatMap { location: Option<Location> ->
                    val locationTemp = location.getOrNull()
                    // Reward requests send no partner retailer name; deal requests add
                    // partnerRetailerName and pass coordinates by name.
                    val placesObservable = if (isNavigatedFromRewardScreen) {
                        placesService.getPlacesByRewardId(
                                GetPlacesByRewardIdBody(
                                        dealId,
                                        deviceIdOf(this),
                                        getLoggedInUserKey(),
                                        locationTemp?.latitude?.toString(),
                                        locationTemp?.longitude?.toString()
                                )
                        )
                    } else {
                        placesService.getPlacesByDealId(
                                GetPlacesByDealIdBody(
                                        dealId,
                                        deviceIdOf(this),
                                        getLoggedInUserKey(),
                                        partnerRetailerName,
                                        Latitude = locationTemp?.latitude?.toString(),
                                        Longitude = locationTemp?.longitude?.toString()
                                )
                        )
                    }
                    withConnectivity(placesObservable)
                            .toObservable()
                }
                .flatMap(PlacesOniErrorMapper)
                .flatMapCompletable { placesResponse ->
                    showPlaces(placesResponse.Places?.toList() ?: emptyList())
                }
                .compose(wrapCompletableWithCallbacks(onSubscribed = {
                    linearLayout.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }, onFinish = {
                    linearLayout.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }))
                .subscribe({ }, { error ->
                    Some(error).flatMap(createCombinedErrorHandler(finishBlock = { }))
                })
    }

    override fun onStop() {
        super.onStop()
        // Cancels any pending location, network, map or bitmap work so no callback touches views
        // after the screen is stopped.
        onStartDisposable.dispose()
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only between onResume and onPause.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        mobileIdToolbarMixin.inflateMenu(menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The helper sees the item only when the default handling did not consume it.
        return super.onOptionsItemSelected(item) || mobileIdToolbarMixin.onMenuItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is tried in order: the helper's isMobileIdShown check, then popping the fragment
        // back stack; only if both return false does the default back run. With the helper
        // returning true, the back stack is not popped.
        val isNotHandled = !mobileIdToolbarMixin.isMobileIdShown(this) && !supportFragmentManager.popBackStackImmediate()
        if (isNotHandled) super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the location helper can continue a request it started with an activity
        // result.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The adapter is set when showPlaces is called, before the returned Completable is subscribed;
     * only the map work is deferred.
     */
    private fun showPlaces(places: List<PlaceDetailsResponse>): Completable {
        val adapter = PlaceAdapter(this, R.layout.placedetail_list_item, places)
        adapter.setOnItemClickListener(OnItemClickListener { view, position ->
            selectedPosition = position
            // Clicked place's three identifiers go to the detail screen with screenMode 0 and the
            // intent's location.
            val intent = Intent(this, PlacesDetailScreen::class.java)
                    .putExtra("placeId", places[position].placeId)
                    .putExtra("googlePlaceId", places[position].googlePlaceId)
                    .putExtra("GooglePlaceReferenceId", places[position].googlePlaceReferenceId)
                    .putExtra("screenMode", 0)
                    .putExtra("location", location)

            startActivity(intent)
        })
        recyclerView.adapter = adapter

        // getMapAsync is called only on subscription, and MapReadyCallback delivers the map to
        // this Single once it is ready.
        return Single.create<GoogleMap> { singleEmitter ->
            supportMapFragment.getMapAsync(MapReadyCallback(singleEmitter))
        }.flatMapCompletable { googleMap: GoogleMap ->
            googleMap.clear()
            // Zoom controls, the map toolbar and rotate gestures are turned off for this preview
            // map.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            with(googleMap.uiSettings) {
                setZoomControlsEnabled(false)
                setMapToolbarEnabled(false)
                setRotateGesturesEnabled(false)
            }

            // Any tap on the map opens DealsMapScreen with every place as an ArrayList, the header
            // and the location.
            googleMap.setOnMapClickListener { lang ->
                val intent = Intent(this, DealsMapScreen::class.java)
                        .putParcelableArrayListExtra("dealArrayList", ArrayList(places))
                        .putExtra("headerValue", headerValue)
                        .putExtra("location", location)
                startActivity(intent)
            }

            // With no places the camera and marker steps are skipped and the Completable completes
            // at once.
            return@flatMapCompletable if (places.isNotEmpty()) {
                val place = places.first()
                // Null or non-numeric coordinates become 0.0; latitude "12.5" with longitude null
                // gives LatLng(12.5, 0.0).
                val gotoLatLng = LatLng(place.latitude?.toDoubleOrNull() ?: 0.0, place.longitude?.toDoubleOrNull()
                        ?: 0.0)

                // Zoom 18 places the camera at street level on the first place.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(gotoLatLng)
                        .zoom(18f)
                        .build()))

                // The marker is added on the main thread, which the Google Maps API requires; the
                // map is cleared again first so only this marker remains.
                loadBitmap(place.mapImageUrl!!)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess {
                            // Index 0 is used as the width and index 1 as the height of the scaled
                            // icon; the scaled bitmap is copied as mutable ARGB_8888 before being
                            // made a descriptor.
                            val iconSizeForDensity = CommonUtils.getIconSizeForDensity(this)
                            googleMap.clear()
                            googleMap.addMarker(MarkerOptions()
                                    .position(gotoLatLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(it, iconSizeForDensity[0], iconSizeForDensity[1], false).copy(Bitmap.Config.ARGB_8888, true))))
                        }
                        .ignoreElement()
                        .hide()
            } else {
                Completable.complete()
            }
        }
    }

    /**
     * Object form lets it be passed straight to flatMap: each response becomes the Observable of
     * its getOniErrorSingle result.
     */
    private object PlacesOniErrorMapper : Function<PlacesResponse, Observable<PlacesResponse>> {
        override fun apply(placesResponse: PlacesResponse): Observable<PlacesResponse> {
            return placesResponse.getOniErrorSingle().toObservable()
        }
    }

    /**
     * Bridges the map callback to RxJava: the emitter receives the map once, when onMapReady runs.
     */
    private class MapReadyCallback(private val singleEmitter: SingleEmitter<GoogleMap>) : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            singleEmitter.onSuccess(googleMap)
        }
    }

}
