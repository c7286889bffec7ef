/*
 * Renders one reward's detail row in a RecyclerView: the delegate supplies the layout and view
 * holder, and the holder's bind reads the delegate's rewardDetails to fill a swipeable media pager
 * and set the text, visibility and styling of the claim views. Media entries become Left image
 * URLs or Right video ids, and the inner pager adapter turns each entry into one page. The infoId
 * value chooses the claim layout. Tapping an enabled claim button requests the location, runs a
 * store-radius check and then opens the claim screen, or passes the error to a handler. Every
 * holder reads the outer delegate's fields, so all holders it creates show the same reward.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

/**
 * These aliases only label which side of an Either holds which kind of String, and the compiler
 * does not tell them apart.
 */
typealias ImageUrl = String
typealias YouTubeId = String

/**
 * locationMixin supplies the activity used for styling, inflating and starting screens, and it
 * also supplies the location request used by the claim flow.
 */
class RewardDetailsDelegate(
        val locationMixin: LocationAccessRequester, val rewardDetails: RewardDetails) : RowDelegate() {

    override fun getLayoutId(): Int = R.layout.reward_details_list_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = RewardDetailsViewHolder(view)

    /**
     * The cast assumes the holder came from this delegate's createViewHolder, and any other holder
     * type throws ClassCastException.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as RewardDetailsViewHolder).bind()
    }

    /**
     * The class is inner so that it can read rewardDetails and locationMixin, which is why bind
     * takes no arguments.
     */
    inner class RewardDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val rootView: View = view

        private val viewPager: ViewPager = rootView.findViewById(R.id.view_pager)
        private val pageIndicator: CirclePageIndicator = rootView.findViewById(R.id.circle_page_indicator)

        private val offerText: TextView = rootView.findViewById(R.id.rewardOffer)
        private val nameText: TextView = rootView.findViewById(R.id.rewardName)
        private val claimText: TextView = rootView.findViewById(R.id.rewardClaimText)
        private val outOfStockText: TextView = rootView.findViewById(R.id.rewardOutOfMsg)
        private val claimButton: Button = rootView.findViewById(R.id.btnRewardsDetailClaimIt)
        private val loyaltyText: TextView = rootView.findViewById(R.id.loyaltyRewardText)
        private val expiresText: TextView = rootView.findViewById(R.id.expires)
        private val expiresValueText: TextView = rootView.findViewById(R.id.expiresValue)
        private val rewardIcon: ImageView = rootView.findViewById(R.id.earnedRewardIcon)

        fun bind() {
            // Content types match without regard to case: images give Left(url), videos give
            // Right(videoUniqueId), and any other type or a missing field gives null, which is
            // then dropped. For example, an image with a url, a video with a null id and an
            // "Other" entry give one Left.
            val images: List<Either<ImageUrl, YouTubeId>> = rewardDetails.rewardContents?.map {
                if (it?.contentType.equals("RewardImages", ignoreCase = true)) {
                    (it?.url)?.let { Left(it) }
                } else if (it?.contentType.equals("RewardVideos", ignoreCase = true)) {
                    (it?.videoUniqueId)?.let { Right(it) }
                } else {
                    null
                }
            }?.filterNotNull()?.let { list ->
                // Fall back to the single reward image when there are no contents
                if (list.isEmpty() && rewardDetails.rewardImageURL != null) {
                    // The fallback runs only when contents exist but none survive the filter,
                    // because a null rewardContents skips this let and the result becomes
                    // emptyList.
                    listOf(Left(rewardDetails.rewardImageURL))
                } else {
                    list
                }
            }?.filterNotNull() ?: emptyList()

            viewPager.adapter = ImagePagerAdapter(images)
            // The indicator is attached only when there are two or more pages, and with zero or
            // one page it gets null.
            pageIndicator.setViewPager(if (images.size > 1) {
                viewPager
            } else {
                null
            })

            offerText.setTextOrHide(rewardDetails.rewardOffer)
            nameText.setTextOrHide(rewardDetails.rewardTitle)
            // infoId is compared as a string, so null or any value other than "1", "2" or "3" goes
            // to the final else branch.
            val infoId = rewardDetails.infoId

            if (infoId != null &&
                    (infoId.equals("1") || infoId.equals("2") || infoId.equals("3"))) {
                // infoId 3 has no claim button
                if (infoId.equals("3")) {
                    claimText.setTextOrHide(rewardDetails.rewardStausMessage)
                    outOfStockText.setTextOrHide(rewardDetails.outOfMessage)
                    claimButton.setVisible(false)
                    loyaltyText.setVisible(false)
                    expiresText.setVisible(false)
                    expiresValueText.setVisible(false)
                    rewardIcon.setVisible(false)
                    // Returning here skips the shared tail below, so the claim text and
                    // out-of-stock text set above stay as they are.
                    return
                }

                // isClaimable is a nullable Boolean: only an explicit false enters this branch,
                // and both null and true give an enabled button.
                if (rewardDetails.isClaimable == false) {
                    // Not claimable: hide or grey out the claim button.
                    if (rewardDetails.isLoyaltyReward == true) {
                        // A loyalty reward shows its status message in loyaltyText instead of a
                        // button, and a null isLoyaltyReward counts as not loyalty.
                        claimButton.setVisible(false)
                        loyaltyText.setTextOrHide(rewardDetails.rewardStausMessage)
                    } else {
                        // A non-loyalty reward keeps the button visible but disabled with the
                        // disabled style, and the status message becomes its label.
                        claimButton.apply {
                            visibility = View.VISIBLE
                            isEnabled = false
                            setTextAppearance(locationMixin.activity, R.style.placedetail_check_in_disable_style)
                            setBackgroundResource(R.drawable.claim_disable_btn_selector)
                            setTextColor(ContextCompat.getColor(locationMixin.activity,
                                    R.color.checkin_btn_disable_text))
                        }
                        claimButton.setTextOrHide(rewardDetails.rewardStausMessage)
                        loyaltyText.setVisible(false)
                    }
                } else {
                    loyaltyText.setVisible(false)
                    // Enabling the button and applying the normal style undo the disabled look
                    // that the non-claimable branch gives this same button.
                    claimButton.apply {
                        visibility = View.VISIBLE
                        setTextAppearance(locationMixin.activity, R.style.deal_detail_claimIt_Button)
                        isEnabled = true
                    }
                    claimButton.setTextOrHide(rewardDetails.variableButtonText)
                    claimButton.setOnClickListener {
                        // The location is paired with the radius-check result so that both reach
                        // the claim screen. A null rewardId throws inside this mapper, and RxJava
                        // sends that error to the error callback.
                        locationMixin.getLocation().flatMap { location: Location ->
                            checkDeviceWithinStoreRadius(rewardDetails.rewardId!!, rewardDetails.latitude, rewardDetails.longitude, deviceIdOf(locationMixin.activity), "REWARD", location)
                                .map { dealClaimability -> Pair(dealClaimability, location) }
                                .toMaybe()
                        }.subscribe(
                            { (claimable, location) ->
                                rewardDetails.claimIt(locationMixin.activity,
                                        Intent(locationMixin.activity, ClaimItScreen::class.java).putExtra("rewardDetails", rewardDetails).putExtra("location", location),
                                        true, claimable)
                            },
                            { e ->
                                val handler = locationMixin.activity.createCombinedErrorHandler(
                                        finishBlock = {
                                            // Uncaught errors are ignored here
                                        })
                                val error: Option<Throwable> = Some(e)
                                error.getOrNull()?.let { handler(it) } ?: None
                            }
                        )
                    }
                }

                // This tail runs for infoId "1" and "2" in every claimable and non-claimable case.
                claimText.setVisible(false)
                outOfStockText.setVisible(false)
                expiresValueText.setTextOrHide(rewardDetails.rewardExpiryDate)
                // The label follows the date's blankness, so an expiry of "" or " " hides both the
                // label and the value.
                expiresText.setVisible(!rewardDetails.rewardExpiryDate.isNullOrBlank())
                rewardIcon.setVisible(true)

            } else {
                // For an unrecognised infoId only the status message can show, and every other
                // claim view is hidden.
                claimText.setTextOrHide(rewardDetails.rewardStausMessage)

                outOfStockText.setVisible(false)
                claimButton.setVisible(false)
                loyaltyText.setVisible(false)
                expiresText.setVisible(false)
                expiresValueText.setVisible(false)
                rewardIcon.setVisible(false)
            }
        }

        /**
         * Each page's key object is its inflated view, so isViewFromObject compares the view with
         * itself.
         */
        inner class ImagePagerAdapter(private val images: List<Either<ImageUrl, YouTubeId>>) : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any) = view == obj
            override fun getCount() = images.size
            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                // The view is inflated without attaching it and then added by hand, because the
                // pager expects instantiateItem to add the page to the container itself.
                val view = locationMixin.activity.layoutInflater.inflate(R.layout.fragment_reward_image, collection, false)
                collection.addView(view)

                // A Left gives its URL directly. A Right shows the play button and builds a
                // preview URL by formatting the string resource with the video id.
                val imageUrl = when (val image = images[position]) {
                    is Left -> image.left
                    is Right -> {
                        val youTubeId = image.right
                        val playButton: View = view.findViewById(R.id.playButton)
                        playButton.visibility = View.VISIBLE
                        playButton.setOnClickListener {
                            val intent = Intent(locationMixin.activity, PlayerViewDemoActivity::class.java)
                            // The video id is passed under the "VideoUrl" key even though it is an
                            // id and not a URL.
                            intent.putExtra("VideoUrl", youTubeId)
                            locationMixin.activity.startActivity(intent)
                        }
                        locationMixin.activity.getString(R.string.youtube_preview_image)
                                .format(youTubeId)
                    }
                }

                // Picasso loads the chosen URL into reward_image for both kinds of entry.
                Picasso.get().load(imageUrl).into(view.findViewById<ImageView>(R.id.reward_image))

                return view
            }

            override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
                // The cast assumes the root of fragment_reward_image is a RelativeLayout, and any
                // other root throws ClassCastException.
                collection.removeView(view as RelativeLayout)
            }
        }
    }
}
