/*
 * Shows the mobile pay screen for a transaction passed in the fragment arguments, as a pager of
 * cards built from the transaction's concrete type. In-store types show two barcode cards, loyalty
 * then payment, and turn screen brightness up until onDestroy. Pump types show one code or cancel
 * card and then ask the server for nearby deals, which are added to the same adapter. The deal
 * lookup resolves a location, finds one nearby place, fetches its deals and the user's favorites
 * in parallel, and marks the matching deals as favorites. onCreate and onDestroy pair up to hide
 * and restore the toolbar's back icon, and onDestroy also cancels any pending deal request.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.app.Activity
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.evrovia.allpointsrewards.core.config.getStoreRadius
import com.evrovia.allpointsrewards.core.config2.DefaultRadiusResolver
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.utility.font.TextFontHelper
import com.evrovia.allpointsrewards.functional.flatten
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.some
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.model.v2Service.Place
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.getAppTintedDrawable
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.BarcodeCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.BaseCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.CancelCardPage
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.CardPagerAdapter
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.setupCardPager
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.DealPageCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.MessageToken
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.setScreenBrightness
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.fragment_transaction_mobile_pay.pager

class MobilePayFragment : Fragment() {

    /**
     * Read from the "transaction" argument in onCreate. If it is missing or of an unhandled type,
     * onViewCreated matches no branch and the pager stays empty.
     */
    private var transaction: MobilePayParams? = null
    /**
     * Holds what setScreenBrightness(255) returned, and onDestroy passes it back to
     * setScreenBrightness. It stays null for the pump branches and when the barcode type is
     * unknown, so those paths never change brightness.
     */
    private var toolbarColor: Int? = null
    /**
     * Only the pump deal chain is stored here, so onDestroy can dispose it before its subscriber
     * runs against a destroyed fragment.
     */
    private var requestDisposable: Disposable? = null
    /**
     * Both services are built lazily from the shared Retrofit instance, so nothing is created
     * unless a pump branch starts a deal lookup.
     */
    private val v2Service: V2Service by lazy { AllPointRewardsApplication.getInstance().apiClient.retrofit.create(V2Service::class.java) }
    private val dealFavorites: DealFavoritesService by lazy { AllPointRewardsApplication.getInstance().apiClient.retrofit.create(DealFavoritesService::class.java)}

    companion object {
        /**
         * The bundle must hold a parcelable under "transaction", because onCreate reads that key.
         */
        fun newInstance(bundle: Bundle): MobilePayFragment {
            val fragment = MobilePayFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transaction = arguments?.getParcelable(
            "transaction"
        )
        (activity as? MobilePayActivity)?.toolbar?.navigationIcon = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Without this flag the host never calls onCreateOptionsMenu, so the Done button would not
        // appear.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_transaction_mobile_pay, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.mobile_pay_transaction_menu, menu)
        (menu.findItem(R.id.action_done).actionView as? Button)?.run {
            text = context.getString(R.string.done)
            isAllCaps = true
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent))
            val attrs = intArrayOf(R.attr.selectableItemBackground)
            // The theme's selectableItemBackground is resolved for the ripple, with 0 as the
            // fallback id. The typed array is recycled right after the id is read.
            val ta = this.context.obtainStyledAttributes(attrs)
            setBackgroundResource(ta.getResourceId(0, 0))
            ta.recycle()
            ViewCompat.setElevation(this, 0f)
            typeface = TextFontHelper.resolveTypeface(
                context,
                context.getString(R.string.font_name_source_montserrat),
                context.resources.getInteger(R.integer.font_style_bold)
            )
            // Done does not finish the payment; it only triggers the activity's back navigation.
            this.setOnClickListener {
                activity?.onBackPressed()
            }
        }
        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (val trans = transaction) {
            is PaymentRequest -> {
                // An unknown or missing loyalty barcode type returns before brightness is raised,
                // so nothing needs restoring and no cards are shown.
                val barcodeType = BarcodeType.fromValue(trans.alternateCardData.barcode?.type) ?: return
                toolbarColor = setScreenBrightness(255)
                // The first card shows the loyalty barcode in its own format, with "" when there
                // is no value. The second card always renders as QR. Here it uses the raw card
                // number, or "" if that is null.
                val items = listOf(
                    BarcodeCard(
                        getString(R.string.pay_in_the_store),
                        getString(R.string.one_scan_for_loyalty),
                        trans.alternateCardData.barcode?.value ?: "",
                        trans.alternateCardData.barcode?.humanReadableValue,
                        barcodeType
                    ),
                    BarcodeCard(
                        getString(R.string.pay_in_the_store),
                        getString(R.string.two_scan_for_payment),
                        trans.cardData.rawNumber ?: "",
                        null,
                        BarcodeType.QR
                    )
                )
                setPagerItems(items)
            }
            is PseudoCardPaymentRequest -> {
                // Same as the PaymentRequest branch, except the QR card encodes the pseudo card
                // number.
                val barcodeType = BarcodeType.fromValue(trans.alternateCardData.barcode?.type) ?: return
                toolbarColor = setScreenBrightness(255)
                val items = listOf(
                    BarcodeCard(
                        getString(R.string.pay_in_the_store),
                        getString(R.string.one_scan_for_loyalty),
                        trans.alternateCardData.barcode?.value ?: "",
                        trans.alternateCardData.barcode?.humanReadableValue,
                        barcodeType
                    ),
                    BarcodeCard(
                        getString(R.string.pay_in_the_store),
                        getString(R.string.two_scan_for_payment),
                        trans.pseudoCardNumber.CardNumber,
                        null,
                        BarcodeType.QR
                    )
                )
                setPagerItems(items)
            }
            is AuthorizedPaymentRequest -> {
                // The pump code comes from the second element of the authorization pair. The
                // returned adapter is kept so deals can be added after the code card.
                val messageTokenItems = listOf(
                    MessageToken(
                        getString(R.string.pay_at_the_pump),
                        getString(R.string.enter_code_at_the_pump),
                        trans.authorization.second
                    )
                )
                val cardAdapter = setPagerItems(messageTokenItems)
                loadPumpDeals(requireActivity(), cardAdapter, trans.store.latitude, trans.store.longitude)
            }
            is MobilePayData -> {
                // Same two-card layout, but the QR card encodes the authorization pair's second
                // element.
                val barcodeType = BarcodeType.fromValue(trans.alternateCardData.barcode?.type) ?: return
                toolbarColor = setScreenBrightness(255)
                val items = listOf(
                    BarcodeCard(
                        getString(R.string.pay_in_the_store),
                        getString(R.string.one_scan_for_loyalty),
                        trans.alternateCardData.barcode?.value ?: "",
                        trans.alternateCardData.barcode?.humanReadableValue,
                        barcodeType
                    ),
                    BarcodeCard(
                        getString(R.string.pay_in_the_store),
                        getString(R.string.two_scan_for_payment),
                        trans.authorization.second,
                        null,
                        BarcodeType.QR
                    )
                )
                setPagerItems(items)
            }
            is MobilePayRequest -> {
                // trans.id is used both as the page id and as the pump inside StorePump. The
                // cancel payload combines both authorization values with the store's id, code and
                // merchant.
                val cancelCardItems = listOf(
                    CancelCardPage(
                        getString(R.string.pay_at_the_pump),
                        getString(R.string.pump_is_end_line_authorized),
                        trans.id,
                        CancelCardTransaction(
                            trans.authorization.first,
                            trans.authorization.second,
                            StorePump(
                                trans.id,
                                trans.store.storeID,
                                trans.store.storeCode
                            ),
                            trans.store.merchantID
                        )
                    )
                )
                val cardAdapter = setPagerItems(cancelCardItems)
                loadPumpDeals(requireActivity(), cardAdapter, trans.store.latitude, trans.store.longitude)
            }
        }
    }

    /**
     * Relies on the synthetic pager view, so it can only run once the view exists, as it does from
     * onViewCreated.
     */
    private fun setPagerItems(list: List<BaseCard>): CardPagerAdapter {
        return setupCardPager(
            pager,
            childFragmentManager,
            list
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The value saved in onViewCreated is passed back; when it is null, brightness is left
        // alone.
        toolbarColor?.run {
            setScreenBrightness(this)
        }
        (activity as? MobilePayActivity)?.toolbar?.navigationIcon = getAppTintedDrawable(
            R.drawable.symbolicons_caret_left_24, R.color.white
        )
        requestDisposable?.dispose()
    }

    private fun loadPumpDeals(activity: Activity, pumpDeals: CardPagerAdapter, lat: Double, lng: Double) {
        // The location is resolved first. With a location, deals and favorites are fetched in
        // parallel and paired; with none, an empty pair is used, so updateCards receives an empty
        // list. An error in either fetch skips updateCards and is only logged.
        requestDisposable = resolveLocation(activity,
            lat,
            lng
        )
            .flatMap { location ->
                location.getOrNull()?.run {
                    // zip waits for both fetches, so a single failure fails the whole pair.
                    Single.zip(
                        fetchDealsNearby(activity, this, 590),
                        fetchFavorites(activity),
                        BiFunction<List<Deal>, FavoriteDealsResponse, Pair<List<Deal>, FavoriteDealsResponse>> { deals, favoriteDeals ->
                            deals to favoriteDeals
                        }
                    )
                } ?: Single.just(emptyList<Deal>() to FavoriteDealsResponse(emptyList(), null, null))
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (deals, favoriteDeals) ->
                    pumpDeals.updateCards(
                        deals.map { deal ->
                            val isFavorite = favoriteDeals.Deals?.any { it?.dealId?.toIntOrNull() == deal.id } ?: false
                            // A favorite dealId is a string parsed to Int before comparing. For
                            // example, "42" matches deal id 42, while a non-numeric id or a null
                            // Deals list gives false. This mutates the Deal object itself.
                            deal.isFavorite = isFavorite
                            // The cast widens each card so the mapped list is typed as
                            // List<BaseCard>.
                            DealPageCard(
                                title = activity.getString(R.string.pump_deals),
                                deal = deal
                            ) as BaseCard
                        }
                    )
                }, ::logException)
    }

    // Uses the given coordinates when they are valid, otherwise asks the activity for the device location.
    private fun resolveLocation(activity: Activity, lat: Double, lng: Double): Single<Option<Location>> {
        // Exact zero on either axis counts as invalid. For example, lat 45.0 with lng 0.0 falls
        // back to the device location, and so does lat 120.0. The fallback requires the activity
        // to implement ActivityLocationSource; otherwise the cast throws.
        return if(lat in -90.0..90.0 && lat != 0.0 && lng in -180.0..180.0 && lng != 0.0) {
            Single.just(
                Location("Zipline")
                    .apply {
                        latitude = lat
                        longitude = lng
                    }
                    .some()
            )
        } else (activity as ActivityLocationSource).requester.getLocationResult().toSingle()
    }

    private fun fetchDealsNearby(activity: Activity, location: Location, categoryId: Int): Single<List<Deal>> {
        // Only one place is requested in nearbyPlace. Its list is flattened, and flatMap then
        // fetches deals for the place that comes out.
        return nearbyPlace(activity, location)
            .flatten()
            .flatMap { place -> fetchDealsForPlace(activity, place, categoryId) }
    }

    private fun nearbyPlace(activity: Activity, location: Location): Single<List<Place>> {
        // The search radius is the resolved store radius plus the fix's accuracy. For example, 500
        // and 20 give 520, so a less precise location widens the search.
        return activity.withConnectivity(
            v2Service.getPlaces(
                activity.getString(R.string.app_retailer_value)?.toInt() ?: 0,
                LatLng(location.latitude, location.longitude),
                DefaultRadiusResolver.resolve(activity.getStoreRadius()) + location.accuracy,
                max = 1
            )
        )
    }

    private fun fetchDealsForPlace(activity: Activity, place: Place, categoryId: Int): Single<List<Deal>> {
        // The place id and category are sent as strings, and only deals with status ACTIVE are
        // requested.
        return activity.withConnectivity(
            v2Service.getDeals(
                activity.getString(R.string.app_retailer_value)?.toInt() ?: 0,
                place.id.toString(),
                categoryId.toString(),
                dealStatus = "ACTIVE"
            )
        )
    }

        private fun fetchFavorites(activity: Activity): Single<FavoriteDealsResponse> {
        // An absent user key is sent as an empty string. The retailer id goes as the raw string
        // resource, unlike the Int parsed in the place and deal calls.
        return activity.withConnectivity(
            dealFavorites.getFavoriteDeals(
                GetFavoriteDealsBody(
                    AppPreferences.getUserKey(activity)
                        .orEmpty(),
                    deviceIdOf(activity),
                    AppRetailerId = activity.getString(R.string.app_retailer_value)
                )
            )
        )
    }
}
