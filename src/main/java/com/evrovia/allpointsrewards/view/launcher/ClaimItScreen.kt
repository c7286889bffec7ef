/*
 * Claims a reward on the server and then shows the redeemable coupon. onCreate reads a
 * RewardDetails and a Location from the launching intent and posts them as a JSON
 * ClaimItemRequest. The reply is parsed, passed through an error check and then a return-code
 * check, and a progress layout covers the content while the request is pending. On success the
 * screen logs analytics and picks one of two layouts, chosen by the pushToPrint and isDiscountable
 * flags: a timed coupon with a countdown, or instructions only. The same flags decide the
 * done-menu icon and behaviour, and onDestroy disposes the request and cancels any timer.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.utility.CommonUtils
import com.evrovia.allpointsrewards.model.ClaimItemRequest
import com.evrovia.allpointsrewards.model.ClaimResponse
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.RequestBody

class ClaimItScreen : AppCompatActivity() {

    /**
     * Both flags are nullable and always compared with == true or != true, so null behaves as
     * false; with both null the timed coupon layout is used.
     */
    private var pushToPrint: Boolean? = null
    private var isDiscountable: Boolean? = null

    private var rewardId: String? = null

    private var rewardEarnedId: String? = null

    /**
     * Created only on the timed path, so on the other path it stays null and every cancel call
     * goes through the safe-call operator.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Holds the claim subscription so onDestroy can dispose it and stop its callbacks from
     * touching views after the activity is gone.
     */
    private var claimDisposable: Disposable? = null

    private lateinit var toolBarTitle: TextView

    private lateinit var rewardDetails: RewardDetails

    private var imageLoader: ImageLoader? = null

    private var rewardImageUrl: String? = null

    private var rewardTitle: String? = null
    private var rewardOffer: String? = null


    private lateinit var claimItView: LinearLayout
    private lateinit var claimItProgressView: RelativeLayout

    private lateinit var toolbar: Toolbar

    private lateinit var dealLogoView: NetworkImageView

    private lateinit var dealNameView: TextView

    private lateinit var dealValueDescriptionView: TextView

    private lateinit var countdownTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.claimit_screen)
        toolbar = findViewById(R.id.toolbar)
        toolBarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { this.onBackPressed() }
        // FLAG_SECURE makes the window content secure, which blocks screenshots of the coupon; the
        // next flag keeps the display on while the coupon is being shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        imageLoader = AllPointRewardsApplication.getInstance().imageLoader
        // Both the extras bundle and the "rewardDetails" parcelable are force-unwrapped, so
        // starting this screen without them throws at launch.
        rewardDetails = intent.extras!!.getParcelable<RewardDetails>("rewardDetails")!!


        FeedbackHelper.incrementFeedbackCounter(this, 0)
        rewardId = rewardDetails.rewardId
        rewardEarnedId = rewardDetails.rewardEarnedId
        rewardImageUrl = rewardDetails.rewardImageURL
        rewardTitle = rewardDetails.rewardTitle
        // The predicate strips leading and trailing characters up to and including the space
        // character, as String.trim does, so tabs and newlines go too.
        rewardOffer = rewardDetails.rewardOffer?.trim { it <= ' ' }
        pushToPrint = rewardDetails.pushToPrint
        isDiscountable = rewardDetails.isDiscountable

        val locationView: TextView = findViewById(R.id.txtDistanceFormDeal)
        // INVISIBLE hides the status text but keeps its layout space, unlike GONE.
        locationView.visibility = View.INVISIBLE
        locationView.text = rewardDetails.rewardStausMessage
        findViewById<View>(R.id.rewardEarnedCountIV).visibility = View.VISIBLE
        countdownTextView = findViewById(R.id.countdownTimertxtView)
        dealLogoView = findViewById(R.id.imgvDealLogo)
        dealNameView = findViewById(R.id.txtDealName)
        dealValueDescriptionView = findViewById(R.id.txtDealValueDescrption)

        // Hidden until the claim succeeds, because only the timed path shows this layout again.
        findViewById<View>(R.id.claimItTextViewLayout).visibility = View.GONE
        claimItView = findViewById(R.id.tab1_screen_view)
        claimItProgressView = findViewById(R.id.claimItProgressLayout)

        toolBarTitle.setText(getString(R.string.coupon))

        val baseUrl = AppConstants.baseUrl

        val url = Uri.parse(baseUrl + "RewardsService.svc/ClaimReward")
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val claimItem = ClaimItemRequest()
        // The location extra is required; the force-unwrap throws if it is missing.
        val temp = intent.getParcelableExtra<Location>("location")
        claimItem.latitude = temp!!.latitude.toString()
        claimItem.longitude = temp.longitude.toString()
        // accuracy is reported in metres
        claimItem.gpsAccuracyInFeet = (temp.accuracy * 3.28f).toString()
        claimItem.deviceId = deviceIdOf(this)
        claimItem.loginId = this.getLoggedInUserKey()
        claimItem.rewardId = rewardId
        claimItem.rewardEarnedId = rewardEarnedId
        val json = toJson(claimItem)
        val body = RequestBody.create(mediaType, json)

        // Steps run in order: the raw string is parsed, the parsed response goes through
        // getOniErrorSingle, and only a ReturnCode of 0 passes. An error at any step skips the
        // success lambda and reaches the error lambda. The two lambdas given to
        // wrapSingleWithCallbacks show the progress layout and restore the content.
        claimDisposable = postRequestSingle(url, body)
            .map(ParseClaimResponse)
            .flatMap(CheckClaimError)
            .flatMap(CheckReturnCode)
            .compose(
                wrapSingleWithCallbacks(
                    {
                        claimItProgressView.visibility = View.VISIBLE
                        claimItView.visibility = View.GONE
                    },
                    {
                        claimItProgressView.visibility = View.GONE
                        claimItView.visibility = View.VISIBLE
                    }
                )
            )
            .subscribe({ claimItem ->
                Event.OfferClaimed.sendWithProperties(
                    this,
                    mapOf(
                        MixpanelKeys.offerCategory to EventValues.reward,
                        MixpanelKeys.offerType to EventValues.inStoreBarcode,
                        MixpanelKeys.rewardId to rewardId,
                        MixpanelKeys.rewardOffer to rewardDetails.rewardOffer,
                        MixpanelKeys.rewardTitle to rewardDetails.rewardTitle,
                        MixpanelKeys.placeId to if (claimItem.PlaceId != 0) claimItem.PlaceId.toString() else null,
                        MixpanelKeys.placeName to claimItem.PlaceName
                    )

                )
                // Inside this lambda claimItem is the ClaimResponse and shadows the request of the
                // same name. A PlaceId of 0 was sent to Mixpanel as null rather than "0", and this
                // bundle logs the same reward to Firebase as a VIEW_ITEM event.
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, rewardDetails.rewardOffer)
                bundle.putString(ItemParams.itemDescription, rewardDetails.rewardTitle)
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ScreenNames.reward)
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.claim)
                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                // The timed path runs only when neither flag is true. For example, pushToPrint
                // null with isDiscountable false gives the countdown, while pushToPrint true gives
                // the instructions-only branch.
                if (pushToPrint != true && isDiscountable != true) {
                    val tv = findViewById<View>(R.id.claimItTextViewLayout)
                    tv.visibility = View.VISIBLE
                    val claimItWebView = findViewById<WebView>(R.id.claimItWebView)
                    val text = claimItem.ClaimedInstructionText
                    // A null or empty instruction text leaves the web view unloaded and its
                    // background colour unchanged.
                    if (text != null && text.isNotEmpty()) {

                        claimItWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null)

                        claimItWebView.setBackgroundColor(Color.WHITE)
                    }

                    val claimDescriptionWebView: WebView =
                        findViewById(R.id.claimDescriptionWebView)
                    val desText = claimItem.BarcodeDetailText
                    if (desText != null && desText.length > 0) {

                        claimDescriptionWebView.loadDataWithBaseURL(null, desText, "text/html", "utf-8", null)
                    }

                    // When the description page finishes loading, its height is chosen from the
                    // raw HTML. Text containing "span" or "img" is shown at its full content
                    // height; anything else, for example "<b>Show at till</b>", is given a height
                    // of 0 and collapses.
                    claimDescriptionWebView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            super.onPageFinished(view, url)
                            claimDescriptionWebView.setBackgroundColor(Color.WHITE)
                            // collapse the description unless it carries span or image markup
                            var params: LinearLayout.LayoutParams? = null
                            if (desText != null && (desText.contains("span") || desText.contains("img"))) {
                                params = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                            } else {
                                params = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    0
                                )
                            }
                            claimDescriptionWebView.layoutParams = params
                        }
                    }
                    dealNameView.text = rewardOffer
                    dealValueDescriptionView.text = rewardTitle
                    try {
                        // Image-loading failures are printed and swallowed so the rest of the
                        // coupon still renders.
                        dealLogoView.setImageUrl(rewardImageUrl, imageLoader)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // A missing countdown falls back to 3600 seconds, one hour. A value of 900
                    // shows the formatted 900 seconds here and starts a 900,000 ms timer on the
                    // next line.
                    countdownTextView.text =
                        CommonUtils.formatDuration(claimItem.CountdownInSeconds ?: 3600)
                    startCountdown(((claimItem.CountdownInSeconds ?: 3600) * 1000).toLong())
                } else {
                    // The instructions-only branch hides the instruction layout, the description
                    // and the countdown, and starts no timer.
                    findViewById<View>(R.id.claimItTextViewLayout).visibility = View.GONE
                    findViewById<View>(R.id.claimDescriptionWebView).visibility = View.GONE
                    findViewById<View>(R.id.countdownTimertxtView).visibility = View.GONE

                    claimItem.ClaimedInstructionText?.let {
                        if (it.isNotEmpty()) {
                            // The HTMLStyle string resource is prepended so the instruction HTML
                            // is rendered with that markup in front of it.
                            val claimedInstructionText = getString(R.string.HTMLStyle) + it
                            val webview = findViewById<WebView>(R.id.claimItWebView)
                            webview.loadDataWithBaseURL(
                                null,
                                claimedInstructionText,
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                    }
                }
            }, {
                // A throwable without a message gives an empty dialog; either way the user can
                // only leave through the dialog's OK button.
                showErrorDialog(it.message ?: "")
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer here stops further ticks and the onFinish dialog after the activity
        // is destroyed.
        claimDisposable?.dispose()
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // A value of 0 removes any window animation style, so the window appears without a
        // transition.
        window.setWindowAnimations(0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.claimit_menu, menu)
        // Discountable rewards show a cancel icon on the done action instead of the menu's default
        // one.
        if (isDiscountable == true)
            menu.findItem(R.id.action_done).setIcon(R.drawable.ic_cancel)
        return true

    }

    /**
     * Returning false stops the menu panel from opening, regardless of what the superclass
     * returned.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        super.onMenuOpened(featureId, menu)
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass gets the first chance to handle the item; if it does, the action_done
        // logic below is skipped.
        val id = super.onOptionsItemSelected(item)
        if (!id) {
            when (item.itemId) {
                R.id.action_done -> {
                    // Untimed coupons go straight to NewRewardActivity. A timed coupon first asks
                    // for confirmation, and Continue cancels the timer and only finishes this
                    // screen, returning to whatever is below it.
                    if (pushToPrint == true || isDiscountable == true) {
                        launchNewRewardActivity()
                    } else {
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.leave_claim_screen_message))
                            .setPositiveButton(getString(R.string.continue_text)) { _, _ ->
                                countDownTimer?.cancel()
                                finish()
                            }
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setCancelable(false)
                            .show()
                    }
                    return true
                }
            }
            return false
        }
        return true
    }

    /**
     * Left empty, so the back key does nothing. The toolbar navigation listener set in onCreate
     * calls this method, so the navigation icon does nothing either.
     */
    override fun onBackPressed() {}

    private fun startCountdown(timeRemaining: Long) {
        // Ticks about once per second. millisUntilFinished is divided down to whole seconds, so
        // 59,999 ms is shown as 59 seconds.
        countDownTimer = object : CountDownTimer(timeRemaining, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownTextView.text =
                    CommonUtils.formatDuration(millisUntilFinished.toInt() / 1000).toString()
            }

            // On expiry the text switches to the timeout string and a non-cancelable dialog
            // appears whose OK button leads to NewRewardActivity. Any exception thrown while
            // building or showing the dialog is printed and swallowed.
            override fun onFinish() {
                try {
                    countdownTextView.setText(R.string.timeout)
                    AlertDialog.Builder(
                        this@ClaimItScreen, 3
                    )
                        .setView(TextView(this@ClaimItScreen).apply {
                            text = this@ClaimItScreen.getString(R.string.coupon_time_expired)
                            setTextAppearance(this@ClaimItScreen, R.style.TextAppearance_style_F)
                            gravity = Gravity.CENTER_HORIZONTAL
                        })
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                            dialog.cancel()
                            launchNewRewardActivity()
                        }
                        .setCancelable(false)
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        countDownTimer?.start()
    }

    private fun launchNewRewardActivity() {
        val intent = Intent(this, NewRewardActivity::class.java)
        // CLEAR_TOP removes any activities above an existing NewRewardActivity in the task, and
        // finish() then closes this screen, so the coupon cannot be reached again with back.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Wraps the Gson parse as an RxJava Function for map; malformed JSON throws, and map turns
     * that into an error that reaches showErrorDialog.
     */
    private object ParseClaimResponse : Function<String, ClaimResponse> {
        override fun apply(t: String): ClaimResponse {
            return parseClaimResponse(t)
        }

        private fun parseClaimResponse(t: String): ClaimResponse {
            return gsonInstance.fromJson(t, ClaimResponse::class.java)
        }
    }

    /**
     * Delegates entirely to the getOniErrorSingle extension; whatever Single it returns decides
     * whether the chain continues.
     */
    private object CheckClaimError : Function<ClaimResponse, Single<ClaimResponse>> {
        override fun apply(t: ClaimResponse): Single<ClaimResponse> {
            return t.getOniErrorSingle()
        }
    }

    private object CheckReturnCode : Function<ClaimResponse, Single<ClaimResponse>> {
        override fun apply(t: ClaimResponse): Single<ClaimResponse> {
            return checkReturnCode(t)
        }

        /**
         * ReturnCode is nullable, so a null code or any non-zero code becomes an
         * OniServiceErrorMessage carrying the server's Message. Only 0 lets the response reach the
         * success lambda.
         */
        private fun checkReturnCode(t: ClaimResponse): Single<ClaimResponse> {
            val returnCode = t.ReturnCode
            if (returnCode?.toInt() == 0)
                return Single.just(t)
            else
                return Single.error(OniServiceErrorMessage(t.Message))
        }
    }

    /**
     * The dialog is non-cancelable, so OK is the only way out. It cancels any timer and moves to
     * NewRewardActivity instead of staying on a failed claim.
     */
    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(
            this@ClaimItScreen
        )
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                countDownTimer?.cancel()
                launchNewRewardActivity()
            }
            .setCancelable(false)
            .show()
    }

}
