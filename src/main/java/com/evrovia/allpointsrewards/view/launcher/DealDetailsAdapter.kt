/*
 * Shows one deal's full details as a single RecyclerView row: the RowDelegate supplies the layout
 * id, builds a DealDetailsHolder and calls bind(), which fills it from the one DealDetailsResponse
 * passed in. bind() first turns the deal's contents into a swipeable gallery of images and video
 * previews. It then picks one of three layouts (sweepstakes, child game or ordinary coupon), and
 * each also sets the shared toolbar title. The claim button either opens the sweepstakes web page
 * through the register-with-skip intent, or gets a location, runs the store-radius check and hands
 * the result to claimIt. On that path the activity is cast to ActivityLocationSource, so the host
 * must implement it.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.RewardContents
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntentWithSkip
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

/**
 * The activity supplies strings, resources, the layout inflater and screen launches, and
 * toolbarMixin's toolbar gets the screen title. dealDetails is a val, so every bind shows the same
 * deal.
 */
internal class DealDetailsAdapter(val activity: Activity, private val toolbarMixin: ToolbarMixin, val dealDetails: DealDetailsResponse) : RowDelegate() {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return DealDetailsHolder(view)
    }

    /**
     * The cast only holds for holders made by createViewHolder above.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as DealDetailsHolder).bind()
    }

    override fun getLayoutId(): Int {
        return R.layout.deal_details_list_item
    }

    /**
     * It is an inner class so it can read the adapter's activity, toolbarMixin and dealDetails.
     * Each view is looked up once, when the holder is built.
     */
    inner class DealDetailsHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rowView: View = view
        private val claimButton: Button = rowView.findViewById(R.id.btnClaimIt)
        private val valueText: TextView = rowView.findViewById(R.id.txtDealValueDescrption)
        private val nameText: TextView = rowView.findViewById(R.id.txtDealName)
        private val quantityText: TextView = rowView.findViewById(R.id.quantityValueTV)
        private val noCouponText: TextView = rowView.findViewById(R.id.noCouponTV)
        private val endingDateText: TextView = rowView.findViewById(R.id.endingDate)
        private val quantityContainer: LinearLayout = rowView.findViewById(R.id.quantityContainer)
        private val viewPager: ViewPager = rowView.findViewById(R.id.view_pager)
        private val pageIndicator: CirclePageIndicator = rowView.findViewById(R.id.circle_page_indicator)

        fun bind() {
            // Images become Left(url), videos become Right(videoId)
            var list = dealDetails.dealContents?.mapNotNull<RewardContents?, Either<String, String>> {
                // contentType is compared ignoring case. An entry of any other type, or one
                // missing its url or videoUniqueId, maps to null and is dropped. For example,
                // [image with url, video with null id, "Other"] becomes [Left(url)], and a null
                // dealContents gives an empty list.
                when {
                    it?.contentType?.equals("DealImages", true) == true -> it?.url?.let { url -> Left(url) }
                    it?.contentType?.equals("DealVideos", true) == true -> it?.videoUniqueId?.let { id -> Right(id) }
                    else -> null
                }
            } ?: listOf()

            viewPager.adapter = RewardPagerAdapter(list)
            // The pager is handed to the indicator only when there are two or more pages. For zero
            // or one page the indicator gets null.
            pageIndicator.setViewPager(if (list.size > 1) viewPager else null)
            nameText.text = dealDetails.displayName
            valueText.setText(dealDetails.featureBox)
            // Both null and "-1" show the unlimited string. For example, "5" shows 5 and "-1"
            // shows the localized unlimited text.
            quantityText.text =
                    if (dealDetails.available != null && dealDetails.available != "-1")
                        dealDetails.available
                    else activity.getString(R.string.unlimited)

            claimButton.text = dealDetails.variableButtonText

            // Sweepstakes is checked first, so a sweeps deal never reaches the child-game or
            // coupon branches.
            if (isSweepsDeal(dealDetails)) {

                if (dealDetails.isOptedForSweeps == true) {
                    noCouponText.visibility = View.VISIBLE
                    // The cast assumes noCouponText sits in a LinearLayout. The params are
                    // assigned back afterwards so the new margins are applied. 8dp becomes pixels
                    // through the display density, so at density 2.0 the top margin is 16px.
                    val layoutParams = noCouponText.layoutParams as LinearLayout.LayoutParams
                    val marginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, activity.resources.displayMetrics).toInt()
                    layoutParams.topMargin = marginTop
                    layoutParams.bottomMargin = 0
                    noCouponText.layoutParams = layoutParams
                    noCouponText.text = dealDetails.variableButtonText

                    //Hide Claim button if Sweepstake deal is opted
                    claimButton.visibility = View.GONE
                } else {
                    noCouponText.visibility = View.GONE
                    claimButton.isEnabled = true
                    claimButton.visibility = View.VISIBLE
                }
                endingDateText.text = dealDetails.endDate
                quantityContainer.visibility = View.GONE
                endingDateText.visibility = View.VISIBLE
                toolbarMixin.toolbar.setTitle(activity.getString(R.string.sweepstakes))
            } else if (isChildGameDeal(activity)) {
                if (dealDetails.hasClaimButton == true) {
                    showClaimButton()
                } else {
                    showPromotion(true)
                }
            } else {
                // Only an explicit false enters this branch; true or null shows the normal claim
                // button. Inside it, isClaimableDeal chooses between a greyed, disabled button and
                // the store-special message.
                if (dealDetails.isClaimable == false) {
                    if (isClaimableDeal(dealDetails)) {
                        claimButton.isEnabled = false
                        // setTextAppearance(int) exists only from API 23; older devices use the
                        // overload that takes a Context.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            claimButton.setTextAppearance(R.style.placedetail_check_in_disable_style)
                        } else {
                            claimButton.setTextAppearance(activity, R.style.placedetail_check_in_disable_style)
                        }
                        claimButton.setBackgroundResource(R.drawable.claim_disable_btn_selector)
                        claimButton.visibility = View.VISIBLE
                        noCouponText.visibility = View.GONE

                        toolbarMixin.toolbar.setTitle(activity.getString(R.string.coupon))
                    } else {
                        showPromotion(false)
                    }
                } else {
                    showClaimButton()
                }
            }
            // The listener is attached in every branch, even when the button is hidden. The click
            // re-runs isSweepsDeal to pick the web page or the location-checked claim.
            claimButton.setOnClickListener {
                if (isSweepsDeal(dealDetails)) {
                    //open sweepstakes web url
                    activity.startActivity(
                            activity.createRegisterIntentWithSkip(
                                    WebViewActivity.createIntent(activity, dealDetails.redirectionUrl
                                            ?: "", "")
                            )
                    )
                    // This is called right after startActivity, so the custom enter and exit
                    // animations apply to that launch.
                    activity.overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
                } else {
                    (activity as ActivityLocationSource).requester.getLocation()
                            .flatMap { location ->
                                checkDeviceWithinStoreRadius(dealDetails.dealId!!, dealDetails.latitude, dealDetails.longitude
                                        , deviceIdOf(activity), "DEAL", location).toMaybe()
                            }
                            .subscribe({ claimability ->
                                dealDetails.claimIt(activity, Intent(activity, ClaimActivity::class.java)
                                        .putExtra("DealDetailsResponse", dealDetails as Parcelable)
                                        .putExtra("offerType", getMixpanelDealType(activity, dealDetails)), dealDetails.loginRequired
                                        ?: false, claimability)

                            }, { error ->
                                val option = Some(error)
                                val handleError = activity.createCombinedErrorHandler(finishBlock = {})
                                option.getOrNull()?.let(handleError) ?: None
                            })
                }
            }
        }

        /**
         * This restores the enabled, normal-styled claim button and hides the no-coupon text and
         * the end date. It is shared by the child-game and claimable-coupon paths.
         */
        private fun showClaimButton() {
            claimButton.isEnabled = true
            noCouponText.visibility = View.GONE
            claimButton.visibility = View.VISIBLE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                claimButton.setTextAppearance(R.style.deal_detail_claimIt_Button)
            } else {
                claimButton.setTextAppearance(activity, R.style.deal_detail_claimIt_Button)
            }

            endingDateText.visibility = View.GONE
            toolbarMixin.toolbar.setTitle(activity.getString(R.string.coupon))
        }

        /**
         * The flag picks the title and message pair: true gives special promotion with special
         * text, false gives store special with no-coupon text. The quantity, end date and claim
         * button are all hidden.
         */
        private fun showPromotion(isChildGameDeal: Boolean) {
            toolbarMixin.toolbar.setTitle(activity.getString(if (isChildGameDeal) R.string.special_promotion else R.string.store_special))
            noCouponText.visibility = View.VISIBLE
            noCouponText.setText(if (isChildGameDeal) R.string.special_text else R.string.no_coupon_text)
            quantityContainer.visibility = View.GONE
            endingDateText.visibility = View.GONE
            claimButton.visibility = View.GONE
        }

        /**
         * It is a private inner class so its pages can use the holder's activity for inflating and
         * for starting the video player.
         */
        private inner class RewardPagerAdapter constructor(private val list: List<Either<String, String>>) : PagerAdapter() {

            override fun getCount(): Int {
                return list.size
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                return view === obj
            }

            /**
             * Each page is inflated from the same layout and added to the pager before it is
             * filled. An image uses its url directly. A video reveals the play button, which opens
             * the player with the video id, and loads a preview image.
             */
            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                val view = activity.layoutInflater.inflate(R.layout.fragment_reward_image, collection, false)
                collection.addView(view)
                val content = list[position]
                val imageUrl = when (content) {
                    is Left -> content.left
                    is Right -> {
                        view.findViewById<View>(R.id.playButton).apply {
                            visibility = View.VISIBLE
                            setOnClickListener {
                                activity.startActivity(Intent(activity, PlayerViewDemoActivity::class.java)
                                        .putExtra("VideoUrl", content.right))
                            }
                        }
                        // The preview url is the youtube_preview_image string resource formatted
                        // with the video id as its argument.
                        String.format(activity.getString(R.string.youtube_preview_image), content.right)
                    }
                }
                //load image into the view
                Picasso.get().load(imageUrl).into(view.findViewById<ImageView>(R.id.reward_image))

                return view
            }

            override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
                // The cast assumes the root of fragment_reward_image is a RelativeLayout.
                collection.removeView(view as RelativeLayout)
            }
        }

    }
}
