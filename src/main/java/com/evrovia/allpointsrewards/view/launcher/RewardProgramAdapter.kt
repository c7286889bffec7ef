/*
 * Shows one reward program summary as a list row and opens that retailer's reward list when the
 * row is tapped. As a row delegate it supplies the layout id and builds a holder that looks up its
 * four views once. On each bind it fills those views from the summary.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.model.RewardSummary
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.setTextOrHide
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class RewardProgramAdapter(private val activity: Activity,
                           private val rewardSummary: RewardSummary) : RowDelegate() {

    override fun getLayoutId() = R.layout.reward_program_item

    override fun createViewHolder(view: View) = RewardProgramViewHolder(view)

    class RewardProgramViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagImage = itemView.findViewById<ImageView>(R.id.tag_image)
        val rewardCount = itemView.findViewById<TextView>(R.id.reward_count)
        val retailerName = itemView.findViewById<TextView>(R.id.retailer_name)
        val loyaltyRfid = itemView.findViewById<TextView>(R.id.loyalty_rfid)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as RewardProgramViewHolder

        Picasso.get().load(rewardSummary.tagImageURL).into(viewHolder.tagImage)
        // A count of 0 or less is passed as an empty string rather than "0"; a count of 3 is
        // passed as "3".
        val rewardCount = if (rewardSummary.earnedRewardCount > 0) rewardSummary.earnedRewardCount.toString() else ""
        viewHolder.rewardCount.setTextOrHide(rewardCount)
        // The cast above smart-casts holder to RewardProgramViewHolder, so these lines can use its
        // views directly.
        holder.retailerName.text = rewardSummary.retailerName
        holder.loyaltyRfid.text = rewardSummary.loyaltyRFID

        holder.itemView.setOnClickListener {
            // The listener captures this row's summary and passes its retailer id and name as the
            // RetailerId and RewardName extras.
            val intent = Intent(activity, RewardListActivity::class.java)
                .putExtra("RetailerId", rewardSummary.retailerId)
                .putExtra("RewardName", rewardSummary.retailerName)
            activity.startActivity(intent)
        }
    }
}
