/*
 * Runs the check-in screen. On creation it asks for location access, reads the current location
 * and posts it to the nearby-places service. It lists the returned places under a header row, then
 * waits for a tap on a place. A tap checks the store radius and then checks in, and the result is
 * shown. The whole flow is one subscription held in compositeDisposable and disposed in onDestroy.
 * Activity and permission results are forwarded to locationMixin, which must already exist when
 * they arrive.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.getLocation
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.PlacesNearByBody
import com.evrovia.allpointsrewards.model.PlacesNearByResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.catalogRewardDetail.list.DividerDecoration
import com.evrovia.allpointsrewards.view.formatCurrency
import com.evrovia.allpointsrewards.view.localizeDistanceUnits
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithProgressDialog
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_check_in.*
import retrofit2.Retrofit

class CheckInActivity : AppCompatActivity(), ActivityLocationSource {
    /**
     * Set in onCreate before the flow subscribes. The result-forwarding overrides below read it,
     * so it must stay initialized before any location request can return.
     */
    override lateinit var locationMixin: LocationAccessRequester

    @Inject
    lateinit var retrofit: Retrofit

    private lateinit var checkInService: CheckInService

    private lateinit var compositeDisposable: CompositeDisposable

    private lateinit var toolbarMixin: ToolbarMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)

        // Must run before retrofit is read on the next line. The property is lateinit, so reading
        // it before injection throws.
        AllPointRewardsApplication.getInstance().apiClient.inject(this)

        checkInService = retrofit.create(CheckInService::class.java)

        compositeDisposable = CompositeDisposable()

        toolbarMixin = ToolbarMixin(this)
        toolbarMixin.setupToolbar { setTitle(getString(R.string.check_in)) }

        locationMixin = LocationAccessRequester(this)

        // An empty result from enableLocation becomes an error with the message "User Cancelled".
        // The error branch matches that exact string to close quietly, so the two strings must
        // stay identical.
        compositeDisposable.add(
                locationMixin.enableLocation()
                        .switchIfEmpty(Single.error(Exception("User Cancelled")))
                        .flatMap { getLocation(this) }
                        .flatMap { location -> requestPlacesNearBy(checkInService, location) }
                        .compose(wrapSingleWithCallbacks(
                                {
                                    // The first callback shows the loading indicator and the
                                    // second hides it. Both wrap the location and places steps
                                    // above.
                                    loadingPlaces.visibility = View.VISIBLE
                                },
                                {
                                    loadingPlaces.visibility = View.GONE
                                })
                        )
                        .flatMap { placesNearByResponse ->
                            places.apply {
                                // The list does not change size after the adapter is set below, so
                                // a fixed size is declared.
                                setHasFixedSize(true)

                                val divider = ContextCompat.getDrawable(this@CheckInActivity, R.drawable.reward_divider_line)
                                // This runs once per subscription because the upstream is a
                                // Single, so the divider is added only once.
                                this.addItemDecoration(DividerDecoration(divider, false, true))

                                // A null Places list gives an empty array through orEmpty, and
                                // null entries are dropped. Distance 1.2 becomes "1.2 mi" before
                                // localization. A null fuel price stays null instead of being
                                // formatted.
                                val checkInItems =
                                        placesNearByResponse.Places?.filterNotNull()?.map { place ->
                                            PlaceItem(
                                                    place.placeId,
                                                    place.placeName,
                                                    "${place.address1.orEmpty()}, ${place.city}",
                                                    "${place.distance} mi".localizeDistanceUnits(this@CheckInActivity),
                                                    place.imageName,
                                                    place.fuelBrandIcon,
                                                    place.fuelPrice?.let { formatCurrency(it) },
                                                    place.latitude?.toString(),
                                                    place.longitude?.toString()
                                            )
                                        }?.toTypedArray().orEmpty()
                                // The header goes first, so adapter position 0 is the header and
                                // places start at position 1. The spread needs the array built
                                // above.
                                val checkInRows: List<CheckInRow> = listOf(HeaderRow(getString(R.string.choose_check_in_location)), *checkInItems)

                                // The click stream below casts the adapter back to CheckInAdapter,
                                // so the adapter must stay that type. With switchOnNext, a new tap
                                // drops a check still in flight. take(1) and firstOrError end the
                                // flow after the first successful check-in, and a tap whose check
                                // completes empty leaves the list waiting for another tap.
                                this.setAdapter(CheckInAdapter(checkInRows))
                            }

                            // Each tap on a place checks the distance to it and then checks in there
                            Observable.switchOnNext((places.adapter as CheckInAdapter).clicks.map { placeItem ->
                                locationMixin
                                        .getLocation()
                                        .flatMap { location ->
                                            checkWithinStoreRadius(
                                                    checkInService,
                                                    placeItem.placeId ?: "",
                                                    LatLng(placeItem.latitude?.toDoubleOrNull() ?: 0.0,
                                                            placeItem.longitude?.toDoubleOrNull() ?: 0.0),
                                                    location
                                            )
                                                    .flatMap {
                                                        // Runs only after checkWithinStoreRadius succeeds. A
                                                        // missing placeId is sent as "" and missing
                                                        // coordinates as 0.0. The location used is the one
                                                        // fetched at tap time.
                                                        checkIn(checkInService, placeItem.placeId ?: "", location)
                                                    }
                                                    .toMaybe()
                                        }
                                        .compose(maybeWithProgressDialog(getString(R.string.processing_with_ellipsis)))
                                        .toObservable()
                            }).take(1)
                                    .firstOrError()
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { data ->
                                    showCheckInResult(data, this::onBackPressed)
                                },
                                { err ->
                                    val afterCancel: Option<Throwable> = Some(err).getOrNull()?.let { error ->
                                        if (error.message == "User Cancelled") {
                                            // A user cancel closes the screen and returns None, so
                                            // no later step handles this error.
                                            onBackPressed()
                                            None
                                        } else {
                                            Some(error)
                                        }
                                    } ?: None

                                    val afterNoPlaces: Option<Throwable> = afterCancel.getOrNull()?.let { error ->
                                        if (error is OniServiceErrorMessage && error.detail == "ERR-001") {
                                            noPlacesMessage.visibility = View.VISIBLE
                                            noPlacesMessage.text = error.message
                                            None
                                        } else {
                                            Some(error)
                                        }
                                    } ?: None

                                    // Any error not handled above goes to the combined handler,
                                    // which is given onBackPressed as its callback.
                                    val errorHandler = createCombinedErrorHandler {
                                        onBackPressed()
                                    }
                                    afterNoPlaces.getOrNull()?.let(errorHandler) ?: None
                                }
                        )
        )
    }

    /**
     * withConnectivity wraps the request. The response's oniErrorSingle decides whether the Single
     * succeeds, and service-level failures must surface through it to reach the error checks in
     * onCreate.
     */
    private fun Context.requestPlacesNearBy(checkInService: CheckInService, location: Location): Single<PlacesNearByResponse> =
            withConnectivity(checkInService.placesNearBy(buildPlacesNearByBody(location)))
                    .flatMap { placesNearBy -> placesNearBy.oniErrorSingle }

    /**
     * Every field is sent as a string. A missing user key is sent as an empty string.
     */
    private fun Context.buildPlacesNearByBody(location: Location): PlacesNearByBody = PlacesNearByBody(location.latitude.toString(),
            location.longitude.toString(),
            location.accuracy.toString(),
            deviceIdOf(this),
            AppPreferences.getUserKey(this).orEmpty())

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true shows the inflated menu.
        menuInflater.inflate(R.menu.checkin_menu, menu)
        return true
    }

    /**
     * The cancel item leaves through onBackPressed, so it gets the same exit animation. Returning
     * false for other items lets them go unhandled here.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_cancel -> {
            onBackPressed()
            true
        }
        else -> false
    }

    /**
     * The transition pairs with the enter animation set in start.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.check_in_exit)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops the pending network calls and tap handling once the activity is gone.
        compositeDisposable.dispose()
    }

    companion object {
        /**
         * The enter transition is applied on the launching activity right after starting this
         * screen.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, CheckInActivity::class.java))
            activity.overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Location-settings results are passed on to locationMixin so enableLocation can complete.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed on the same way. Without this, the location request
        // started in onCreate could not continue.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
