/*
 * Shows one deal as a compact list row. The RowDelegate holds a single DealDetailsResponse, and
 * bindViewHolder copies it into a plain view holder: the favorite star, name, value text, logo and
 * distance. A tap on the row opens DealDetailScreen.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.localizeDistanceUnits
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class DealListAdapter(val context: Context, private val dealDetails: DealDetailsResponse) : RowDelegate() {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return DealListHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as DealListHolder).apply {
            // The star shows only when isFavorite is exactly true; false and null both hide it.
            favoriteStar.visibility = if (dealDetails.isFavorite == true) View.VISIBLE else View.GONE
            nameText.text = dealDetails.featureBox
            // The deal name is written only when featureBox is non-empty and dealName is non-null.
            // Otherwise valueText is cleared.
            valueText.text = ""
            dealDetails.featureBox?.let {
                if (it.isNotEmpty()) {
                    dealDetails.dealName?.let {
                        valueText.setText(dealDetails.dealName)
                    }
                }
            }
            Picasso.get().load(dealDetails.imageUrl).into(logoImage)
            // A null, empty or "-1" distance hides the label. Otherwise, for example, "2.3"
            // becomes "2.3 mi" and is then passed through localizeDistanceUnits with the context.
            if (TextUtils.isEmpty(dealDetails.distance) || dealDetails.distance == "-1") {
                distanceText.visibility = View.GONE
            } else {
                distanceText.visibility = View.VISIBLE
                distanceText.text = "${dealDetails.distance} mi".localizeDistanceUnits(context)

            }
            rowView.setOnClickListener {
                // Only the dealId goes into the intent; the detail row's claim path, by contrast,
                // puts the whole response in as a Parcelable.
                context.startActivity(Intent(context, DealDetailScreen::class.java).putExtra("dealId", dealDetails.dealId))
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.deal_list_item
    }


    /**
     * A plain cache of looked-up views with no logic of its own; all filling and click handling
     * happen in bindViewHolder.
     */
    class DealListHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowView: View = view
        val nameText: TextView = view.findViewById(R.id.txtDealName)
        val valueText: TextView = view.findViewById(R.id.txtDealValueDescrption)
        val distanceText: TextView = view.findViewById(R.id.txtDistanceFormDeal)
        val logoImage: ImageView = view.findViewById(R.id.imgvDealLogo)
        val favoriteStar: ImageView = view.findViewById(R.id.imgFavoriteStar)
    }
}
