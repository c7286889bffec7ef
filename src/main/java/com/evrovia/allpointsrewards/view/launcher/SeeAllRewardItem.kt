/*
 * A list row that shows a fixed title. RowDelegate supplies the layout, a SeeAllViewHolder looks
 * up the title view once, and binding writes the title into it.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.riiser.R

class SeeAllRewardItem(private val title: String) : RowDelegate() {
  override fun getLayoutId() = R.layout.listitem_reward_seeallreward

  override fun createViewHolder(view: View): RecyclerView.ViewHolder = SeeAllViewHolder(view)

  override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
    (holder as SeeAllViewHolder).titleView.text = title
  }

  class SeeAllViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val titleView : TextView = itemView.findViewById(R.id.txtDealCategoryName_rewardgroup)

  }

}
