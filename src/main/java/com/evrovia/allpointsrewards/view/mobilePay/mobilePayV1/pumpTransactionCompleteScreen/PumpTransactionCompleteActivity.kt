/*
 * Shows the screen after a pump transaction completes, listing active deals near the store with
 * the user's favorites flagged. onCreate reads the transaction, category id and store coordinates
 * from the intent, resolves a location, then zips a place-then-deals request with a favorites
 * request and rebinds the list adapter with the merged result. The location either comes from the
 * store coordinates or from LocationAccessRequester, which needs permission and activity results
 * forwarded to it. The one subscription is held in disposable and disposed in onDestroy.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.config.getStoreRadius
import com.evrovia.allpointsrewards.core.config2.DefaultRadiusResolver
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.some
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.model.v2Service.Place
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.riiser.R
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.PostFavoriteForOfferIntentService
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

class PumpTransactionCompleteActivity : MixpanelActivity(), ActivityLocationSource {

    /**
     * Intent extra keys shared by createIntent and onCreate; the transaction uses the literal key
     * "transactionInfo" in both places, so changing one side means changing the other.
     */
    companion object {
        private val extraDealCategoryId = "extraDealCategoryId"
        private val extraStoreLatitude = "extraStoreLatitude"
        private val extraStoreLongitude = "extraStoreLongitude"

        fun start(
            context: Context, dealCategoryId: Int, transactionInfo: CancelCardTransaction,
            storeLatitude: Double, storeLongitude: Double
        ) {
            context.startActivity(
                createIntent(
                    context, dealCategoryId,
                    transactionInfo, storeLatitude, storeLongitude
                )
            )
        }

        /**
         * The transaction is read back with getParcelableExtra, so CancelCardTransaction has to
         * travel as a Parcelable through this intent.
         */
        fun createIntent(
            context: Context, dealCategoryId: Int, transactionInfo: CancelCardTransaction,
            storeLatitude: Double, storeLongitude: Double
        ) =
            Intent(context, PumpTransactionCompleteActivity::class.java)
                .putExtra("transactionInfo", transactionInfo)
                .putExtra(extraDealCategoryId, dealCategoryId)
                .putExtra(extraStoreLatitude, storeLatitude)
                .putExtra(extraStoreLongitude, storeLongitude)
    }

    /**
     * requester and locationMixin are the same object, so reading requester before onCreate
     * assigns locationMixin throws UninitializedPropertyAccessException.
     */
    override val requester get() = locationMixin
    override lateinit var locationMixin: LocationAccessRequester
    /**
     * Assigned only at the end of onCreate; onDestroy disposes it.
     */
    lateinit var disposable: Disposable
    private lateinit var v2Service: V2Service
    private lateinit var dealFavorites: DealFavoritesService
    /**
     * Passed to every adapter instance; the Int deal id is sent to the service as a String.
     */
    private val onDealFavorite: (Int, Boolean) -> Unit = { dealId, isFavorite ->
        PostFavoriteForOfferIntentService.startSetFavorite(this, dealId.toString(), isFavorite)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_complete)
        // Must be created before getLocation runs, because getLocation may ask requester for the
        // device location.
        locationMixin = LocationAccessRequester(this)
        v2Service = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(V2Service::class.java)
        dealFavorites = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(DealFavoritesService::class.java)
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Missing extras fall back to category 0 and NaN coordinates; NaN fails the range checks
        // in getLocation, so the device location is used instead.
        val dealCategoryId = intent.getIntExtra(extraDealCategoryId, 0)
        val storeLatitude = intent.getDoubleExtra(extraStoreLatitude, Double.NaN)
        val storeLongitude = intent.getDoubleExtra(extraStoreLongitude, Double.NaN)
        val transactionInfo = intent.getParcelableExtra<CancelCardTransaction>("transactionInfo")

        // Binds an empty deal list first so the transaction is shown while deals load; the
        // subscriber later replaces this adapter.
        findViewById<RecyclerView>(R.id.dealsList).adapter =
            PumpTransactionAdapter(this, transactionInfo, emptyList(), onDealFavorite)

        val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        fun showLoading() {
            findViewById<ProgressBar>(R.id.dealsLoading).visibility = View.VISIBLE
        }

        // Passed to wrapSingleWithCallbacks together with showLoading, which sets the progress bar
        // back to visible.
        fun hideLoading() {
            // Fade the deals loading indicator out quickly, and when that's done toggle its visibility off.
            findViewById<ProgressBar>(R.id.dealsLoading).animate()
                .setDuration(shortAnimationDuration.toLong())
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.dealsLoading).visibility = View.GONE
                    }
                })
        }

        // If no location is available, the chain emits an empty deal list and an empty favorites
        // response instead of failing, so the screen ends with no deals. With a location, both
        // requests run via Single.zip and the pair is delivered on the main thread.
        disposable = getLocation(storeLatitude, storeLongitude)
            .flatMap { locationMaybe ->
                locationMaybe.getOrNull()
                    ?.let { location ->
                        Single.zip(
                            fetchDealsNearLocation(location, dealCategoryId),
                            fetchFavoriteDeals(),
                            BiFunction<List<Deal>, FavoriteDealsResponse,
                                Pair<List<Deal>, FavoriteDealsResponse>> { deals, favoriteDeals ->
                                Pair(deals, favoriteDeals)
                            }
                        )
                    }
                    ?: Single.just(Pair(emptyList<Deal>(), FavoriteDealsResponse(emptyList(), null, null)))
            }
            .compose(wrapSingleWithCallbacks(::showLoading, ::hideLoading))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { deals ->
                    val (dealsList, favoriteDeals) = deals

                    // map is used only for its side effect: each deal is flagged when some
                    // favorite's dealId, parsed as an Int, equals its id. A favorite "42" marks
                    // deal 42; a non-numeric id parses to null and matches nothing, and a null
                    // Deals list leaves every flag false.
                    dealsList.map {
                        it.isFavorite = favoriteDeals.Deals?.any { favoriteDeal ->
                            favoriteDeal?.dealId?.toIntOrNull() == it.id
                        } ?: false
                    }
                    // A fresh adapter is built with the flagged deals rather than updating the one
                    // bound earlier.
                    findViewById<RecyclerView>(R.id.dealsList).adapter =
                        PumpTransactionAdapter(this, transactionInfo, dealsList, onDealFavorite)
                },
                { error -> Some(error).flatMap(createCombinedErrorHandler {}) }
            )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.transaction_complete_menu, menu)
        return true
    }

    /**
     * The done menu item leaves the screen the same way the back button does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Forwarded so a location request started by requester can finish after its resolution
     * activity returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        requester.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Forwarded so requester learns whether location permission was granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Uses the store's coordinates when they are usable, otherwise asks for the device location.
    private fun getLocation(latitude: Double, longitude: Double): Single<Option<Location>> {
        // Coordinates count as usable only when both are in range and non-zero: (40.7, -74.0)
        // passes, while a latitude of 0.0 or NaN fails and falls back to the device location.
        val nonNullLatLng = latitude in -90.0..90.0 && latitude != 0.0
                && longitude in -180.0..180.0 && longitude != 0.0

        return if (nonNullLatLng) {
            // The provider string only labels this synthetic Location; its accuracy is left unset,
            // so nearbyPlace adds 0 to the radius for store coordinates.
            Location("Zipline")
                .apply {
                    this.latitude = latitude
                    this.longitude = longitude
                }
                .some()
                .let { Single.just<Option<Location>>(it) }
        } else {
            // The device result is an Option and can be empty, which the caller turns into an
            // empty deal list.
            requester.getLocationResult().toSingle()
        }
    }

    /**
     * Takes the first returned place; an empty list makes first() throw NoSuchElementException,
     * which errors the zipped Single and reaches the error handler.
     */
    private fun fetchDealsNearLocation(location: Location, categoryId: Int): Single<List<Deal>> {
        val placeObservable = nearbyPlace(location)
            .map { it.first() }
        return placeObservable.flatMap { fetchDealsAtPlace(it, categoryId) }
    }

    /**
     * Search radius is the resolved store radius plus the location's accuracy, so a device fix
     * with accuracy 25 widens the search by 25. At most one place is requested.
     */
    private fun nearbyPlace(location: Location): Single<List<Place>> {
        return withConnectivity(
            v2Service.getPlaces(
                getString(R.string.app_retailer_value)?.toInt() ?: 0,
                LatLng(location.latitude, location.longitude),
                DefaultRadiusResolver.resolve(getStoreRadius()) + location.accuracy,
                max = 1))
    }

    /**
     * Requests only ACTIVE deals for the given place and category, passing both ids as strings.
     */
    private fun fetchDealsAtPlace(place: Place, categoryId: Int): Single<List<Deal>> {
        return withConnectivity(
            v2Service.getDeals(
                retailerId = getString(R.string.app_retailer_value)?.toInt() ?: 0,
                placeId = place.id.toString(),
                categoryId = categoryId.toString(),
                dealStatus = "ACTIVE"))
    }

    /**
     * Favorites are looked up by the stored user key, sent as an empty string when none is stored,
     * together with the device id.
     */
    private fun fetchFavoriteDeals(): Single<FavoriteDealsResponse> {
        return withConnectivity(
            dealFavorites.getFavoriteDeals(
                GetFavoriteDealsBody(LoginId = AppPreferences.getUserKey(this) ?: "", DeviceId = deviceIdOf(this))))
    }

    /**
     * Disposing stops the pending requests from calling back into views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }
}
