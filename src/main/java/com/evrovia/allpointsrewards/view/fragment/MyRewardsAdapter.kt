/*
 * Binds one reward item into a list row and opens a detail screen when the row is tapped.
 * MyRewardsAdapter is a RowDelegate holding a single RewardItem: createViewHolder wraps the
 * inflated myreward_list_item layout in a RewardViewHolder, and bindViewHolder fills that holder's
 * views from the item and sets the click listener. The activity is used both to resolve colors and
 * to start the detail activity. The programRetailerId value is only forwarded as an intent extra.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.model.RewardItem
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.setTextOrHide
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class MyRewardsAdapter(
        private val activity: Activity,
        private val programRetailerId: String,
        private val rewardItem: RewardItem)
    : RowDelegate() {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = RewardViewHolder(view)

    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        // The cast relies on createViewHolder having produced a RewardViewHolder; any other holder
        // type throws ClassCastException here.
        viewHolder as MyRewardsAdapter.RewardViewHolder
        //Displaying the image in imageview
        Picasso.get()
                .load(rewardItem.RewardImage)
                .into(viewHolder.rewardImage)
        viewHolder.rewardOffer.text = rewardItem.RewardOffer
        viewHolder.rewardTitle.text = rewardItem.RewardTitle
        // Only an EarnStatus of "1" or "2" counts as shown earning; for example "3" or null hides
        // the earned image and colors the caption with reward_earning_text instead of
        // list_caption.
        val isEarningShown =rewardItem.EarnStatus == "2" || rewardItem.EarnStatus == "1"
        viewHolder.rewardEarnedImage.visibility = if(isEarningShown) View.VISIBLE else View.GONE
        viewHolder.rewardCaption.setTextOrHide(rewardItem.EarnStatusMessage)
        viewHolder.rewardCaption.setTextColor(ContextCompat.getColor(activity, if(isEarningShown)R.color.list_caption else R.color.reward_earning_text))

        viewHolder.itemView.setOnClickListener {
            // Rewards whose type name equals this literal open RewardDetailActivity with just the
            // reward id; every other type opens MyRewardsDetailsScreen, which also receives the
            // earn status under "InfoID" plus the retailer id, consumer id, offer and earned
            // reward id.
            val intent = if(rewardItem.RewardTypeName == "BTE Catalog Reward"){
                Intent(activity , RewardDetailActivity::class.java)
                        .putExtra("rewardId" , rewardItem.RewardId)
            }else {
                Intent(activity, MyRewardsDetailsScreen::class.java)
                        .putExtra("rewardId", rewardItem.RewardId)
                        .putExtra("InfoID", rewardItem.EarnStatus)
                        .putExtra("AppRetailerId", programRetailerId)
                        .putExtra("LoyaltyConsumerId", rewardItem.LoyaltyConsumerId)
                        .putExtra("rewardOffer", rewardItem.RewardOffer)
                        .putExtra("RewardEarnedId", rewardItem.EarnedRewardId)
            }
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.myreward_list_item

    class RewardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rewardEarnedImage: ImageView = itemView.findViewById(R.id.reward_earned_image)
        val rewardImage: ImageView = itemView.findViewById(R.id.reward_image)
        val rewardOffer: TextView = itemView.findViewById(R.id.reward_offer)
        val rewardTitle: TextView = itemView.findViewById(R.id.reward_title)
        val rewardCaption: TextView = itemView.findViewById(R.id.reward_caption)

    }
}
