/*
 * Drives the V2 pay flow by swapping one fragment at a time into the container and reacting to the
 * listener calls those fragments make back. Pay loads the reward cards and the location, finds
 * nearby stores and shows the PIN login. A good login stores the token and shows the store picker.
 * Picking a store leads to the payment screen, after first activating the pump when a pump number
 * was chosen. The cards, location, stores and token are kept in fields between these steps. Errors
 * go through handleError, which shows a message screen with its own action or falls back to the
 * welcome screen.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import com.evrovia.allpointsrewards.core.config.getLearnMoreLink
import com.evrovia.allpointsrewards.core.config.getStoreRadius
import com.evrovia.allpointsrewards.core.config.getZiplineMerchantId
import com.evrovia.allpointsrewards.core.config2.DefaultRadiusResolver
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.ActivateStorePump
import com.evrovia.allpointsrewards.model.AuthToken
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.FindStores
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.saveZiplineInstance
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.PageSelectionListener
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.loadCards
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Hosts the V2 mobile pay screens: welcome, PIN login, store and pump pick, then the payment cards.
 * Back from any later screen returns to the welcome screen.
 */
class MobilePayActivity : MixpanelActivity(), WelcomeListener, LoginListener, MessageListener, PickStoreListener,
        PageSelectionListener, ActivityLocationSource {

    companion object {
        /**
         * The action strings double as fragment tags; onBackPressed looks for the welcome tag to
         * decide what back does.
         */
        enum class IntentAction(val action: String) {
            WELCOME_ACTION("mobilePayWelcome"),
            STEP_ACTION("mobilePayStep"),
            PICK_STORE_ACTION("mobilePayPickStore")
        }

        // Pump numbers run from 1 to 64, as in the V1 pump entry.
        private const val NUMBER_OF_PUMPS = 64

        fun createIntent(context: Context) = Intent(context, MobilePayActivity::class.java)

        fun start(context: Context) = context.startActivity(createIntent(context))
    }

    var toolbar: Toolbar? = null
    lateinit var ziplineService: ZiplineService
    /**
     * Called with a chosen pump number; it forwards that number to whichever listener the current
     * page registered.
     */
    var onPumpNumberSelected: ((Int) -> Unit)? = null
    override lateinit var locationMixin: LocationAccessRequester
    /**
     * Runs when the message screen's button is tapped. showMessage sets it, and by default it
     * returns to the welcome screen.
     */
    override var action: () -> Unit = {}

    /**
     * A no-op until setOnPageChangeListener replaces it, so a pump pick made before then is
     * dropped.
     */
    private var pageChangeListener: (Int?) -> Unit = {}
    /**
     * Holds the most recent request; showWelcome and onDestroy dispose it.
     */
    private var disposable: Disposable? = null
    // The payment card, the mobile ID card and the device location found when Pay was tapped.
    private var cardsWithLocation: Triple<CardData, CardData, Location>? = null
    /**
     * Kept from the last store search and handed to the store picker after login.
     */
    private var stores: List<Store> = emptyList()
    /**
     * Set by a good login and cleared by onWelcomeShown; onStorePicked goes back to welcome while
     * it is null.
     */
    private var token: AuthTokenResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_pay_v2)
        locationMixin = LocationAccessRequester(this)
        ziplineService = ZiplineServiceFactory()
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let(HideTitleSetup)
        toolbar?.setNavigationOnClickListener { onBackPressed() }
        setBackgroundFromConfig(findViewById<ViewGroup>(R.id.mobilePayRoot))
        // Routes pump picks through the lambda field, so a listener registered later is still
        // reached.
        onPumpNumberSelected = { pageChangeListener(it) }
        // Only on a fresh start; after recreation the fragment manager restores whichever screen
        // was showing.
        if (savedInstanceState == null) showWelcome()
    }

    private fun show(fragment: Fragment, tag: IntentAction = IntentAction.STEP_ACTION) {
        // Uses replace without a back stack entry, so system back never pops a step; onBackPressed
        // handles back itself.
        supportFragmentManager.beginTransaction().replace(R.id.mobilePayContainer, fragment, tag.action).commit()
    }

    private fun showWelcome() {
        // Cancels any running request so that its result can't replace the welcome screen later.
        disposable?.dispose()
        show(WelcomeFragment.newInstance(), IntentAction.WELCOME_ACTION)
    }

    private fun showLoader(text: Int) = show(MobilePayLoaderFragment.newInstance(Bundle().apply {
        putString("loaderText", getString(text))
        putLong("loaderTextDelayInMs", 500L)
    }))

    private fun showLogin(email: String, error: String?) = show(LoginFragment.newInstance(Bundle().apply {
        putString("email", email)
        putString("error", error)
    }))

    private fun showMessage(message: String, messageAction: MessageAction?) {
        // With no action given, the button says OK and tapping it returns to welcome.
        action = messageAction?.action ?: { showWelcome() }
        show(MessageFragment.newInstance(Bundle().apply {
            putString("message", message)
            putString("buttonText", messageAction?.title ?: getString(R.string.ok))
        }))
    }

    private fun showPayment(transaction: MobilePayParams) =
            show(MobilePayFragment.newInstance(Bundle().apply { putParcelable("transaction", transaction) }))

    override fun onBackPressed() {
        // The welcome screen is found by its tag. Only there does back reach the default handling
        // and close the activity.
        if (supportFragmentManager.findFragmentByTag(IntentAction.WELCOME_ACTION.action) == null) showWelcome()
        else super.onBackPressed()
    }

    /**
     * Each return to the welcome screen starts a new payment: a new PIN login is needed.
     */
    override fun onWelcomeShown() {
        token = null
    }

    /**
     * Needs a payment card and a mobile ID among the reward cards, the device location and stores near it.
     */
    override fun onPayClicked() {
        // Without a login the registration flow starts, wrapping this screen's intent, and nothing
        // else happens here.
        if (!AppPreferences.isLoggedIn(this)) {
            startActivity(createRegisterIntent(createIntent(this)))
            return
        }
        showLoader(R.string.finding_stores_with_ellipsis)
        // The cards first, then the location, so their prompts never overlap.
        disposable = loadCards(requester)
                .flatMap { cards -> requester.getLocationResult().toSingle().map { CardsAndLocationZipper(cards, it) } }
                .flatMap { (cards, location) ->
                    val ziplineCard = cards.firstOrNull { it.cardType.equals("zipline_payment_card", true) }
                    // Card types are matched ignoring case, and the first match wins if there are
                    // several.
                    val mobileId = cards.firstOrNull { it.cardType.equals("MOBILE_ID", true) }
                    // An empty location result becomes null here.
                    val fix = location.getOrNull()
                    // Cards are checked before the location, so missing cards are reported even
                    // when the location is also missing. The message screen runs the error's
                    // action: open the rewards account, or retry Pay.
                    when {
                        ziplineCard == null || mobileId == null -> Single.error(ZiplineMessage(getString(R.string.mobile_pay_cards_missing),
                                MessageAction(getString(R.string.add_card)) { RewardsAccountActivity.startFrom(this) }))
                        fix == null -> Single.error(ZiplineMessage(getString(R.string.unable_to_get_your_location),
                                MessageAction(getString(R.string.try_again)) { onPayClicked() }))
                        else -> findStores(fix).map { stores -> CardsWithLocation(ziplineCard, mobileId).apply(fix) to stores }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (found, stores) ->
                    cardsWithLocation = found
                    // The this. prefix is needed because the destructured stores in the lambda
                    // shadows the field.
                    this.stores = stores
                    // Prefills the saved mobile pay email, or an empty string, and passes no
                    // error.
                    showLogin(AppPreferences.getMobilePayEmailId(this) ?: "", null)
                }, ::handleError)
    }

    /**
     * The search radius is the configured store radius plus an amount that DefaultRadiusResolver
     * derives from the fix's accuracy.
     */
    private fun findStores(location: Location): Single<List<Store>> = withConnectivity(ziplineService.findStores(FindStores(
            getZiplineMerchantId(), getStoreRadius() + DefaultRadiusResolver.radiusForAccuracy(location.accuracy),
            location.latitude, location.longitude)))
            .doOnEvent(SaveStoresConsumer)
            .flatMap(StoresFromResponse)
            .flatMap {
                // An empty result fails with a message that has no action, so its button shows OK
                // and returns to welcome.
                if (it.isEmpty()) Single.error(ZiplineMessage(getString(R.string.no_stores_found), null)) else Single.just(it)
            }

    /**
     * A refused PIN brings the PIN pad back with the error, which shakes its indicators.
     */
    override fun login(email: String, pin: String, flow: Boolean) {
        showLoader(R.string.authorizing_with_ellipsis)
        // The last AuthToken flag is always true here. A non-zero Error.ID fails as a
        // ZipLineError, which the error callback below turns back into the login screen with that
        // message. Any other error goes to handleError.
        disposable = withConnectivity(ziplineService.getAuthToken(AuthToken(email, pin, getZiplineMerchantId(), true)))
                .flatMap { if (it.Error.ID != 0) Single.error(ZipLineError(it.Error.Message)) else Single.just(it) }
                .doOnSuccess { it.saveZiplineInstance() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Stored before the picker is shown, because onStorePicked reads it.
                    token = it
                    show(PickStoreFragment.newInstance(Bundle().apply { putParcelableArray("stores", stores.toTypedArray()) }),
                            IntentAction.PICK_STORE_ACTION)
                }, { if (it is ZipLineError) showLogin(email, it.message) else handleError(it) })
    }

    /**
     * A pump number means the pump is activated and can be cancelled; a pump type without one (a store
     * whose pumps can't be chosen) shows the code to enter at the pump; in store shows the barcodes.
     */
    override fun onStorePicked(store: Store, type: PayTransactionType, pumpNumber: Int?) {
        // If either field is null, for example after the welcome screen has cleared the token, the
        // flow restarts at welcome.
        val (ziplineCard, mobileId, location) = cardsWithLocation ?: return showWelcome()
        val token = token ?: return showWelcome()
        // The SessionID and Token pair, in that order, is passed to every payment screen.
        val authorization = token.SessionID to token.Token
        // Example: STORE with a pseudo card number gives PseudoCardPaymentRequest, and STORE
        // without one gives MobilePayData. A pump type with no number gives
        // AuthorizedPaymentRequest. A pump number first activates that pump and then gives
        // MobilePayRequest.
        when {
            type == PayTransactionType.STORE -> showPayment(token.PseudoCardNumber
                    ?.let { PseudoCardPaymentRequest(authorization, it, location, store, ziplineCard, mobileId) }
                    ?: MobilePayData(authorization, location, store, ziplineCard, mobileId))
            pumpNumber == null -> showPayment(AuthorizedPaymentRequest(authorization, location, store, ziplineCard, mobileId))
            else -> {
                showLoader(R.string.authorizing_with_ellipsis)
                // Uses a separately built long-timeout service instead of ziplineService, and the
                // picked store's own merchant id.
                disposable = withConnectivity(LongTimeoutZiplineServiceFactory().activateStorePump(
                        ActivateStorePump(token.Token, StorePump(pumpNumber, store.storeID, store.storeCode), store.merchantID)))
                        .flatMap { if (it.Error.ID != 0) Single.error(ZipLineError(it.Error.Message)) else Single.just(it) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ showPayment(MobilePayRequest(pumpNumber, authorization, location, store, ziplineCard, mobileId)) }, ::handleError)
            }
        }
    }

    /**
     * With no current item, the sheet opens at 0.
     */
    override fun setCurrentPage(item: Int?) = SelectPumpBottomSheet.show(supportFragmentManager, NUMBER_OF_PUMPS, item ?: 0)

    /**
     * The registered listener receives every pump number passed to onPumpNumberSelected.
     */
    override fun setOnPageChangeListener(listener: (Int?) -> Unit) {
        pageChangeListener = listener
    }

    override fun onViewReceiptsClicked() = startActivity(ReceiptsActivity.newIntent(this))

    override fun onLearnMoreClicked() = WebViewActivity.start(this, getLearnMoreLink() ?: "")

    private fun handleError(error: Throwable) {
        // A ZiplineMessage becomes a message screen; any other error goes to the shared handler,
        // whose callback returns to welcome.
        if (error is ZiplineMessage) showMessage(error.message, error.errorCode)
        else createCombinedErrorHandler { showWelcome() }(error)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // onPayClicked passes requester to loadCards and asks it for the location, so activity
        // results are forwarded to it.
        requester.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission answers are forwarded to requester for the same reason.
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any request still running, so its callback can't swap fragments on the destroyed
        // activity.
        disposable?.dispose()
    }
}
