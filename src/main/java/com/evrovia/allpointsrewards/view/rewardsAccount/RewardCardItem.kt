/*
 * Binds one reward card into a list row. The row loads the card's image with Picasso, shows its
 * description, and maps the card's status type to a CardStatus that supplies the label, the
 * colour, a tinted icon and the tap action. Each bind either loads or clears the image and resets
 * the status views, because RecyclerView reuses holders and values from another card would
 * otherwise stay. Through StatusClickListener, tapping a row opens the modify screen for ACTIVE,
 * FAILED or PENDING and the add screen for NONE.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class RewardCardItem(val context: Context, private val cardData: CardData) : RowDelegate() {
    override fun getLayoutId() = R.layout.rewards_account_list_item

    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val cardImage: ImageView = view.findViewById(R.id.cardImage)
        val cardTitle: TextView = view.findViewById(R.id.cardTitle)
        val linkedText: TextView = view.findViewById(R.id.linkedText)
        val statusIcon: ImageView = view.findViewById(R.id.statusIcon)
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return CardViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder): Unit = holder.let {
        val castedHolder = holder as CardViewHolder

        // Loads an image only for a non-null, non-blank URL. Otherwise the image view is
        // cleared.
        if (cardData.mediaUrl != null && cardData.mediaUrl.isNotBlank()) {
            Picasso.get().load(withHttpScheme(cardData.mediaUrl)).into(castedHolder.cardImage)
        } else {
            // Cancelling stops a load started for an earlier card on this reused view from filling
            // the image after it has been cleared.
            Picasso.get().cancelRequest(castedHolder.cardImage)
            castedHolder.cardImage.setImageDrawable(null)
        }

        castedHolder.cardTitle.text = cardData.description

        // CardStatus may yield null. Then the status text, icon and click listener are all
        // cleared for this row.
        castedHolder.linkedText.text = null
        castedHolder.statusIcon.setImageDrawable(null)
        castedHolder.rootView.setOnClickListener(null)
        CardStatus.findByName(cardData.status?.type)?.let { cardStatus ->
            val statusColor = ContextCompat.getColor(context, cardStatus.colorRes)
            castedHolder.linkedText.setTextColor(statusColor)
            castedHolder.linkedText.text = context.getString(cardStatus.labelRes)

            ContextCompat.getDrawable(context, cardStatus.iconRes)?.let { statusDrawable ->
                DrawableCompat.wrap(statusDrawable).apply {
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other drawables loaded from the same resource.
                    DrawableCompat.setTint(mutate(), statusColor)
                }.also {
                    castedHolder.statusIcon.setImageDrawable(it)
                }
            }

            castedHolder.rootView.setOnClickListener(StatusClickListener(cardStatus, this, holder))
        }
    }

    private class StatusClickListener(private val status: CardStatus,
                                      private val item: RewardCardItem,
                                      private val holder: RecyclerView.ViewHolder): View.OnClickListener {
        override fun onClick(v: View?) {
            // A status that is not listed here makes the tap do nothing.
            when(status) {
                CardStatus.ACTIVE, CardStatus.FAILED, CardStatus.PENDING -> item.context.launchModifyCard(item.cardData)
                CardStatus.NONE -> item.context.launchAddCard(item.cardData)
            }
        }
    }
}
