/*
 * Supplies a list row for the mobile ID card whose only behaviour is a tap. Binding puts a click
 * listener on the whole row that starts MobileIdActivity with the stored context and card.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.riiser.R

class MobileIdItem(val context: Context, private val cardData: CardData) : RowDelegate() {
    override fun getLayoutId() = R.layout.mobile_id_list_item

    class MobileIdViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val rootView = rootView
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return MobileIdViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as MobileIdViewHolder).rootView.setOnClickListener {
            // The listener captures this item's card, so a reused holder opens whichever card was
            // bound to it last.
            MobileIdActivity.start(context, cardData)
        }
    }
}
