/*
 * Shows one mobile ID card. A CardData passed through the fragment arguments is shown at once;
 * otherwise the card is fetched with loadMobileIdCard while a progress overlay is visible.
 * showCard fills the media image, title, barcode image and readable number, then reports the view
 * to Mixpanel and Firebase. The fetch subscription is kept in the companion object so that
 * onDestroyView can dispose it.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class MobileIdCardFragment: Fragment() {

    companion object {
        /**
         * Lives in the companion, so every instance shares this one reference: a later fetch
         * replaces it, and only the most recently stored subscription is disposed.
         */
        private var loadSubscription: Disposable? = null

        fun newInstance(cardData: CardData?): MobileIdCardFragment {

            return MobileIdCardFragment().apply {
                // With a null cardData no arguments Bundle is set, and onViewCreated then takes
                // the fetch path.
                cardData?.run {
                    arguments = Bundle().apply { putParcelable("cardData", cardData) }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_id_card_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key must match the one written in newInstance.
        val cardData = arguments?.getParcelable<CardData>("cardData")

        if (cardData != null) {
            showCard(cardData)

        } else {
            // The overlay is shown on subscribe and hidden on finish. Results are delivered on the
            // main thread because showCard changes views.
            loadSubscription = loadMobileIdCard(requireActivity())
                    .compose(wrapSingleWithCallbacks(
                            onSubscribed = { this@MobileIdCardFragment.view?.findViewById<FrameLayout>(R.id.progressBar)?.visibility = View.VISIBLE },
                            onFinish = { this@MobileIdCardFragment.view?.findViewById<FrameLayout>(R.id.progressBar)?.visibility = View.GONE }
                    ))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { cardData1 -> showCard(cardData1) },
                            {
                                // The finish block first tries dismissMobileIdDialog and finishes
                                // the hosting activity only when that call returns false.
                                requireActivity().createCombinedErrorHandler(
                                        finishBlock = {
                                            if (!dismissMobileIdDialog(requireActivity() as AppCompatActivity)) {
                                                requireActivity().finish()
                                            }
                                        }).invoke(it)
                            }
                    )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops a pending result from reaching a view that no longer exists.
        loadSubscription?.dispose()
    }

    private fun showCard(cardData: CardData) {

        // Skips late results once the fragment is detached or has no context. Later lines still
        // assume view is non-null.
        if (!isDetached && context != null) {

            // A missing or blank URL skips the image load. Otherwise withHttpScheme is applied
            // before Picasso loads the URL into the media view.
            cardData.mediaUrl?.takeIf { !it.isBlank() }?.run {
                Picasso.get()
                        .load(
                                withHttpScheme(this)
                        ).into(view!!.findViewById<AspectRatioImageView>(R.id.media))
            }

            view!!.findViewById<TextView>(R.id.title).text = cardData.description

            // The barcode is drawn only when the type maps to a BarcodeType and a value is
            // present. The task gets the image view, black as the color, the type, the value, and
            // a callback that hides the image view.
            BarcodeType.fromValue(cardData.barcode?.type)?.let { barcodeType ->
                cardData.barcode?.value?.run {
                    val barcodeImage = view!!.findViewById<ImageView>(R.id.barcode)
                    BarcodeBitmapTask(
                            barcodeImage,
                            Color.BLACK,
                            barcodeType,
                            this) { barcodeImage.visibility = View.GONE }.execute()
                }
            }
            // Set whether or not a barcode image was drawn; a null readable value clears the text.
            view!!.findViewById<TextView>(R.id.humanReadableBarcode).text = cardData.barcode?.humanReadableValue

            context?.let {
                // The Mixpanel event is sent even when the readable value is null, in which case
                // the property value is null.
                Event.MobileIdViewed.sendWithProperties(
                        it,
                        mapOf(MixpanelKeys.mobileIdNumber to cardData.barcode?.humanReadableValue))
            }

            // The Firebase select_content event is logged only when a readable value exists.
            cardData.barcode?.humanReadableValue?.let {
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, it)
                params.putString("content_type", ScreenNames.mobileId)
                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("select_content", params)
            }
        }
    }
}
