/*
 * Shows one RewardDetails as a row of the all_rewards_item layout within a RowDelegate list.
 * createViewHolder looks up the three row views once, and bindViewHolder fills them and attaches a
 * click handler. A tap opens one of two detail screens, picked by the reward's sub type, with the
 * adapter's activity as the context.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class RewardsAdapter(
        private val activity: Activity,
        private val infoIdLabel: String?,
        private val rewardDetails: RewardDetails
) : RowDelegate() {

    override fun getLayoutId(): Int {
        return R.layout.all_rewards_item
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return RewardViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as RewardViewHolder
        //setting rewardImage
        Picasso.get().load(rewardDetails.rewardImageURL).into(viewHolder.rewardImage)
        //setting rewardOffer
        viewHolder.rewardOffer.text = rewardDetails.rewardOffer
        //setting rewardTitle
        viewHolder.rewardTitle.text = rewardDetails.rewardTitle

        viewHolder.itemView.setOnClickListener {
            // When rewardId is null the let block is skipped, so tapping the row does nothing.
            rewardDetails.rewardId?.let {id ->
                val intent: Intent? = when (rewardDetails.rewardSubType == "BTE Catalog Reward") {
                    true -> RewardDetailActivity.createIntent(activity, id)
                    else -> MyRewardsDetailsScreen.newIntent(
                            activity,
                            id,
                            rewardDetails.infoId.toString(),
                            infoIdLabel,
                            rewardDetails.loyaltyConsumerId,
                            rewardDetails.isClaimable,
                            rewardDetails.rewardOffer,
                            rewardDetails.rewardEarnedId)
                }
                activity.startActivity(intent)
            }
        }
    }

    class RewardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rewardImage: ImageView = itemView.findViewById(R.id.reward_image)
        val rewardTitle: TextView = itemView.findViewById(R.id.reward_title)
        val rewardOffer: TextView = itemView.findViewById(R.id.reward_offer)
    }
}
