/*
 * Shows one claimed offer and runs its claim countdown. newInstance packs the offer and its ids
 * into the arguments, and onCreate unpacks the offer. onViewCreated then sends the Mixpanel and
 * Firebase events, fills in the image, text, barcode list and HTML sections, holds the wake lock
 * and starts a timer sized from claimTimeMinutes. When the timer ends it sets expired.
 * expiredAction shows the expiry dialog at once if the activity is resumed, and otherwise onResume
 * shows it later.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.ResourceIds
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.view.catalogRewardDetail.formatDate
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.claimScreen.list.ClaimBarcodeAdapter
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import java.util.concurrent.TimeUnit

class ClaimFragment : Fragment() {
    /**
     * Keys under which newInstance stores its arguments and onCreate and onViewCreated read them
     * back.
     */
    companion object Factory {
        private val claimDataKey = "claimData"
        private val claimTypeKey = "claimType"
        private val claimIdKey = "claimId"
        private val catalogIdKey = "catalogId"

        /**
         * Null ids are stored as null strings. Later reads simply get null, and the Firebase
         * catalog id is then skipped.
         */
        fun newInstance(claimData: ClaimData, claimType: String?, claimId: String?, catalogId: String?) =
                ClaimFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(claimDataKey, claimData)
                        putString(claimTypeKey, claimType)
                        putString(claimIdKey, claimId)
                        putString(catalogIdKey, catalogId)
                    }
                }
    }

    private var claimData: ClaimData? = null
    private var countDownTimer: CountDownTimer? = null

    /**
     * Does nothing until expired is true. After that the first call shows a non-cancelable dialog
     * whose OK button finishes the activity. It then swaps itself for a no-op, so calls from both
     * onFinish and onResume cannot stack dialogs. The swap happens even when no activity is
     * attached.
     */
    var expiredAction: () -> Unit = {
        if (expired) {

            activity?.let { activity ->
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.coupon_expired))
                        .setMessage(activity.getString(R.string.expired_dialog_message))
                        .setPositiveButton(activity.getString(R.string.ok)) { _, _ -> activity.finish() }
                        .setCancelable(false)
                        .create()
                        .show()
            }

            expiredAction = {}
        }
    }

    /**
     * Only the timer's onFinish sets this, and nothing resets it.
     */
    var expired = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the arguments lack the offer. Every later read goes through safe calls,
        // so the screen then renders empty fields instead of crashing.
        claimData = arguments?.getParcelable<ClaimData>(claimDataKey)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_claim, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->

            val placeId = if (claimData?.placeId?.toIntOrNull() == 0) null else claimData?.placeId

            // Skipped entirely when the fragment has no context.
            Event.OfferClaimed.sendWithProperties(context, mapOf(
                    MixpanelKeys.catalogId to arguments?.getString(catalogIdKey),
                    MixpanelKeys.source to EventValues.inStoreBarcode,
                    MixpanelKeys.claimType to arguments?.getString(claimTypeKey),
                    MixpanelKeys.claimId to arguments?.getString(claimIdKey),
                    MixpanelKeys.dealTitle to claimData?.title,
                    MixpanelKeys.dealDescription to claimData?.description,
                    MixpanelKeys.placeId to placeId,
                    MixpanelKeys.placeName to claimData?.placeName
            ))
        }

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,                       arguments?.getString(claimIdKey))
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,                     claimData?.title)
        bundle.putString(ItemParams.itemDescription,                            claimData?.description)
        bundle.putString(ItemParams.claimType,                                  ScreenNames.instoreBarcode)
        // catalogId is added only when present, unlike the other keys, which may be put as null.
        arguments?.getString(catalogIdKey)?.let {
            bundle.putString(ItemParams.catalogId,                              it)
        }
        // A missing or unrecognised claim type is logged as an empty category.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,                 when (arguments?.getString(claimTypeKey)) {
            EventValues.deal                -> ScreenNames.deal
            EventValues.sweepstakesDeal     -> ScreenNames.sweepstakesDeal
            EventValues.gameDeal            -> ScreenNames.gameDeal
            EventValues.reward              -> ScreenNames.reward
            EventValues.catalogReward       -> ScreenNames.catalogReward
            else                            -> ""
        })
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,                  ScreenNames.claim)
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

        // Picasso loads the image asynchronously after withHttpScheme has prepared the URL.
        Picasso.get()
            .load(withHttpScheme(claimData?.image?.url))
            .into(view!!.findViewById<ImageView>(ResourceIds.ViewIds.dealImage))

        view!!.findViewById<TextView>(ResourceIds.ViewIds.dealTitle).text = claimData?.title
        view!!.findViewById<TextView>(ResourceIds.ViewIds.dealDescription).text = claimData?.description

        view!!.findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerView).apply {
            stopScroll()
            this@ClaimFragment.context?.let {
                // Drops null items and items whose type BarcodeType does not recognise. If there
                // is no offer, the adapter receives null.
                val barcodeItems = claimData?.barcodeItems?.filterNotNull()?.filter {
                    BarcodeType.fromValue(it?.type) != null
                }?.toTypedArray()
                val adapter = ClaimBarcodeAdapter(it, barcodeItems)
                this.adapter = adapter
            }
        }

        // Uses 5 minutes when claimTimeMinutes is null, so the total is 300000 + 1000 = 301000 ms.
        // toSeconds truncates, so the first tick, a few ms after start, shows about 300998 ms as
        // "05:00" rather than "04:59".
        val countDownMillis = TimeUnit.MINUTES.toMillis(
                claimData?.claimTimeMinutes?.toLong() ?: 5L) + TimeUnit.SECONDS.toMillis(1)

        (activity as? ClaimActivity)?.apply {
            // The wake lock times out after the same span as the countdown. It is only taken when
            // the host is a ClaimActivity.
            wakeLock?.acquire(countDownMillis)
        }

        // Updates the timer text once a second.
        countDownTimer = object : CountDownTimer(countDownMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view!!.findViewById<TextView>(ResourceIds.ViewIds.timer).text = formatTimer(millisUntilFinished)
            }

            // Pins the display at 00:00, releases the wake lock through killWakeLock and dismisses
            // any open activity dialog. The expiry dialog appears now only if the activity is
            // resumed. Otherwise onResume triggers it on return.
            override fun onFinish() {
                expired = true
                view!!.findViewById<TextView>(ResourceIds.ViewIds.timer).text = formatTimer(0)
                (activity as? ClaimActivity).apply {
                    this?.killWakeLock?.invoke()
                    this?.dialog?.dismiss()

                    if (this?.isResumed == true)
                        expiredAction()
                }
            }
        }
        countDownTimer?.start()

        // Null or blank HTML hides the section and its optional header. Otherwise the HTML is
        // rendered with clickable links. API 24 and above use the flags overload, and older
        // versions use the deprecated one.
        fun bindHtml(view: TextView, headerView: TextView?, html: String?) {
            if (html.isNullOrBlank()) {
                headerView?.visibility = View.GONE
                view.visibility = View.GONE
            } else {
                view.movementMethod = LinkMovementMethod.getInstance()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    view.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                else
                    @Suppress("DEPRECATION")
                    view.text = Html.fromHtml(html)
            }
        }

        // Cashier instructions have no header, so only the text view is hidden when empty.
        bindHtml(view!!.findViewById(ResourceIds.ViewIds.cashierInstructions), null, claimData?.cashierInstructions)
        bindHtml(view!!.findViewById(ResourceIds.ViewIds.moreInfo), view!!.findViewById(ResourceIds.ViewIds.moreInfoHeader), claimData?.details?.moreInfo)
        bindHtml(view!!.findViewById(ResourceIds.ViewIds.finePrint), view!!.findViewById(ResourceIds.ViewIds.finePrintHeader), claimData?.details?.finePrint)

        // The localized claimed_on text is wrapped in single quotes so the date pattern treats it
        // as a literal prefix. The time follows as weekday, abbreviated month, day of month and
        // 12-hour time with AM/PM.
        view!!.findViewById<TextView>(ResourceIds.ViewIds.serverTime).text =
                formatDate(claimData?.serverTime, "'${getString(R.string.claimed_on)} '" + "EEEE',' MMM d h:mm a")
    }

    /**
     * Truncates to whole seconds, then formats as MM:SS, or H:MM:SS past an hour. For example,
     * 61500 ms becomes 61 s, which shows as "01:01".
     */
    fun formatTimer(millis: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
        return DateUtils.formatElapsedTime(seconds)
    }

    override fun onResume() {
        super.onResume()
        // Shows the expiry dialog when the timer ended while the activity was not resumed, and
        // does nothing before expiry.
        expiredAction()
    }

    /**
     * onTick and onFinish call view!!, which throws once the view is gone, so the timer
     * must stop here first.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        super.onDestroyView()
    }
}
