/*
 * Binds a list of receipt items into expandable cards in a RecyclerView, with a fly-in animation
 * on Lollipop and later. Each bind fills the card header from the item, shows or hides the line
 * items and details, and keeps the expanded state on the item itself so it survives view
 * recycling. A card click flips that state, starts a delayed transition and rebinds the row. Binds
 * keep animating until the first fly-in finishes; after that animateNext stays false for the
 * adapter's life.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.animation.Animator
import android.annotation.TargetApi
import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.support.transition.TransitionManager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.TextView

import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.timeFormat
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsAdapter
import com.evrovia.riiser.R

/**
 * An adapter that populates the RecyclerView of receipts
 */
class ReceiptListAdapter(
        private val activity: Activity,
        private val recyclerView: RecyclerView,
        private val items: List<ReceiptItem>)
    : RecyclerView.Adapter<ReceiptListAdapter.ReceiptViewHolder>() {

    /**
     * Whole-display height in pixels from system resources, used as the base offset so cards start
     * below the screen.
     */
    private val screenHeight: Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()

    // animation settings
    private var interpolator: Interpolator? = null
    /**
     * Milliseconds; toLong turns it into 750 when the animation is built.
     */
    private val animationDuration = 750.0
    /**
     * Cleared when the first fly-in finishes; any bind that happens before then also animates.
     */
    private var animateNext = true

    // create the ViewHolder (find all of the views that we will use)
    class ReceiptViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        // CardView
        val cardView = v.findViewById<CardView>(R.id.receiptCard)

        // left side of card header
        val placeName = v.findViewById<TextView>(R.id.placeName)
        val placeAddress = v.findViewById<TextView>(R.id.placeAddress)

        // center of card header
        val receiptDateTime = v.findViewById<TextView>(R.id.receiptDateTime)

        // right side of header
        val receiptTotal = v.findViewById<TextView>(R.id.receiptTotal)
        val expansionToggle = v.findViewById<ImageView>(R.id.expansionToggle)

        // expanded receipt display
        val details = v.findViewById<View>(R.id.details)
        val receiptText = v.findViewById<TextView>(R.id.receiptText)
        val bar = v.findViewById<View>(R.id.bar)
        val receiptLineItems = v.findViewById<RecyclerView>(R.id.receiptLineItems)
    }

    /**
     * The interpolator is loaded only on Lollipop or later, the same versions that run
     * animateItemIn, so elsewhere it stays null and unused.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(activity, android.R.interpolator.linear_out_slow_in)
        }
    }

    /**
     * How many items are in the list?
     */
    override fun getItemCount(): Int = items.size

    /**
     * What to do on list item creation
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ReceiptViewHolder {

        // create the view itself
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.receipt_list_item_v2, parent, false)

        return ReceiptViewHolder(v)
    }

    /**
     * Fill the items views with data corresponding to said view
     */
    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {

        // get the item at the same position as this view
        val receipt = items[position]

        // populate values
        holder.placeName.text = receipt.placeName
        holder.placeAddress.text = receipt.placeAddress
        holder.receiptDateTime.text = receipt.dateTime.timeFormat()
        // A null total blanks the text so a recycled card does not keep the previous receipt's
        // amount.
        receipt.total?.let {
            holder.receiptTotal.text = it.formatMoney(receipt.currencyType)
        } ?: run { holder.receiptTotal.text = "" }
        holder.receiptText.text = receipt.receiptText
        // Line items, when present, get their own nested adapter; without them the divider bar and
        // list are hidden and the old adapter is detached.
        receipt.receiptLineItems?.let {
            holder.bar.visibility = View.VISIBLE
            holder.receiptLineItems.visibility = View.VISIBLE
            holder.receiptLineItems.adapter = ReceiptsAdapter(it)
        } ?: run {
            holder.bar.visibility = View.GONE
            holder.receiptLineItems.visibility = View.GONE
            holder.receiptLineItems.adapter = null
        }

        // create expansion toggle state
        val expanded = receipt.isExpanded
        // Details visibility, caret icon and activated state are all derived from the item's
        // isExpanded on every bind.
        holder.details.visibility = if (expanded) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.expansionToggle.setImageResource(
                if (expanded) R.drawable.symbolicons_caret_up_16
                else R.drawable.symbolicons_caret_down_16
        )
        holder.itemView.isActivated = expanded

        // click listener on the view
        holder.itemView.setOnClickListener {
            // The flag lives on the item, so toggling it and calling notifyItemChanged rebinds
            // this row into the new state; beginDelayedTransition runs first so the visibility
            // change is animated.
            receipt.isExpanded = receipt.isExpanded.not()
            TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)
            notifyItemChanged(position)
        }

        // play animation if we need to
        if (animateNext && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // run the animation
            animateItemIn(holder.cardView, position)
        }
    }

    /**
     * Run the fly in animation of the list items
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun animateItemIn(group: ViewGroup, pos: Int) {
        // Offset grows with the square of the position plus one screen height, so later cards
        // start further down. With a 2000 px screen, position 0 starts at 2000, position 1 at
        // 0.45*2000*1+2000 = 2900 and position 2 at 3600+2000 = 5600; each slides to 0 over 750
        // ms.
        group.translationY = (0.45 * screenHeight * pos.toDouble() * pos.toDouble() + screenHeight).toFloat()
        group.alpha = 1f
        group.animate()
                .translationY(0f)
                .alpha(1f)
                .setInterpolator(interpolator)
                .setDuration(animationDuration.toLong())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator?) {
                    }

                    override fun onAnimationRepeat(p0: Animator?) {
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                    }

                    // Once any card finishes its fly-in, later binds skip the animation, so
                    // scrolling does not replay it.
                    override fun onAnimationEnd(p0: Animator?) {
                        animateNext = false
                    }
                })
                .start()
    }
}
