/*
 * Shows the screen after a pump is authorized as a list: one pump-info row at position 0 with a
 * cancel button, followed by one row per deal. Cancelling asks for confirmation, then calls the
 * cancel endpoint behind a connectivity check and a progress dialog, and either confirms and
 * finishes the activity or shows the error. In deal rows, tapping the image favorites the deal and
 * the heart button toggles it; the Deal object is changed in place and onDealFavorite receives the
 * deal id and new state. On Lollipop and later, rows bound within 750 ms of the first deal row
 * slide and fade into place.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.CancelCardTransactionResponse
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.singleWithProgressDialog
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class PumpTransactionAdapter(
        private val activity: Activity,
        private val transactionInfo: CancelCardTransaction,
        private val deals: List<Deal>,
        private val onDealFavorite: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids; getItemViewType maps position 0 to PUMP_INFO and every other position to
     * DEAL_ITEM.
     */
    companion object {
        private const val PUMP_INFO = 0
        private const val DEAL_ITEM = 1
    }
    /**
     * Base slide distance in pixels for the entrance animation, read from a dimension resource.
     */
    private val offsetY = activity.resources.getDimensionPixelSize(R.dimen.offset_y).toFloat()
    /**
     * Set on the first entrance animation and never reset, so only rows bound within
     * animationDuration of that moment animate.
     */
    private var animationStartTime: Long? = null
    /**
     * Entrance animation length in milliseconds; it is compared against System.currentTimeMillis
     * differences.
     */
    private val animationDuration = 750.0
    /**
     * Stays null below Lollipop, where animateItemEntrance is not called.
     */
    private var interpolator: Interpolator? = null
    private val ziplineService = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(ZiplineService::class.java)

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(activity, android.R.interpolator.linear_out_slow_in)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            PUMP_INFO -> {
                val list = LayoutInflater.from(parent.context).inflate(R.layout.pump_info_item, parent, false)
                return PumpInfoHolder(list)
            }
            DEAL_ITEM -> {
                val list = LayoutInflater.from(parent.context).inflate(R.layout.deal_favorite_item, parent, false)
                return DealHolder(list)
            }
        }
        // Any view type other than the two constants gets an empty placeholder row.
        return EmptyHolder(parent, View(parent.context))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            PUMP_INFO -> {
                val pumpInfoHolder = holder as PumpInfoHolder
                bindPumpInfo(pumpInfoHolder)
            }
            DEAL_ITEM -> {
                val dealHolder = holder as PumpTransactionAdapter.DealHolder
                // Position 0 is the pump-info row, so deal n sits at adapter position n + 1;
                // position is also passed on to scale the entrance animation.
                bindDealItem(dealHolder, deals[position - 1], position)
            }
        }
    }

    /**
     * The title shows the pump id from the store on the transaction being authorized.
     */
    private fun bindPumpInfo(holder: PumpInfoHolder) {
        holder.title.text = activity.getString(R.string.pump_string_authorized, transactionInfo.store.pumpID.toString())
        holder.message.text = activity.getString(R.string.please_select_fuel_grade_at_pump)

        // Cancelling only starts after the user confirms; the dialog cannot be dismissed by
        // tapping outside or back, so the user must pick yes or no.
        holder.cancelButton.setOnClickListener({
            AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.cancel_pump_message))
                    .setPositiveButton(activity.getString(R.string.yes), { dialog, which ->
                        cancelTransaction(transactionInfo)
                                .compose(activity.singleWithProgressDialog(activity.getString(R.string.canceling_transaction_with_ellipsis)))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ showCancelled(it) },{ handleError(it) })
                    })
                    .setNegativeButton(activity.getText(R.string.no), null)
                    .setCancelable(false)
                    .show()
        })
    }

    /**
     * The only way out of this dialog is OK, which finishes the activity.
     */
    private fun showCancelled(response: CancelCardTransactionResponse) {
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.transaction_cancelled_message))
                .setPositiveButton(activity.getString(R.string.ok), { dialog, which ->
                    activity.finish()
                })
                .setCancelable(false)
                .show()
    }

    /**
     * withConnectivity wraps the service call, and ResponseToResultMapper turns a response with a
     * nonzero error ID into a failed Single, so server-side errors reach handleError as
     * ZipLineError.
     */
    private fun cancelTransaction(transaction: CancelCardTransaction): Single<CancelCardTransactionResponse> =
            activity.withConnectivity(ziplineService.cancelCardTransaction(transaction))
                    .flatMap(ResponseToResultMapper)

    // ZipLine errors get their own dialog; any other error goes to the generic message dialog.
    private fun handleError(e: Throwable) {
        val remainingError = Some(e).getOrNull()?.let { error ->
            when (error) {
                is ZipLineError -> {
                    AlertDialog.Builder(activity)
                            .setMessage(error.message)
                            .setPositiveButton(activity.getString(R.string.ok), null)
                            .setCancelable(false)
                            .show()

                    // Returning None marks the ZipLine error as handled, so the generic handler
                    // below is not called for it.
                    None
                }
                else -> Some(error)
            }
        } ?: None
        // Errors that are not ZipLineError, such as network failures, go to the activity's shared
        // error handler.
        val showError = activity.createCombinedErrorHandler {}
        remainingError.getOrNull()?.let { showError(it) }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindDealItem(holder: PumpTransactionAdapter.DealHolder, deal: Deal, position: Int) {
        // A deal must have at least one image, since first() throws on an empty list.
        Picasso.get().load(deal.images.first()).into(holder.cardImage)
        holder.cardMessage.text = activity.getString(R.string.add_to_favorite_deals)
        holder.heart.setImageDrawable(favoriteIcon(deal.isFavorite))

        val gestureTap = GestureDetectorCompat(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down makes the touch listener consume the gesture's first event,
            // so the detector keeps getting the rest and can report the tap.
            override fun onDown(event: MotionEvent): Boolean {
                return true
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                deal.run {
                    // An image tap only ever favorites: an already favorite deal is not
                    // unfavorited and onDealFavorite is not called again.
                    if (!isFavorite) {
                        isFavorite = true
                        onDealFavorite(id, isFavorite)
                        holder.heart.setImageDrawable(favoriteIcon(isFavorite))
                    }
                    // The big heart and small heart animations play on every image tap, even when
                    // the deal was already a favorite.
                    animateFavorite(holder, true)
                }
                return true
            }
        })

        // The image uses a gesture detector rather than a click listener so that single taps are
        // told apart through onSingleTapUp.
        holder.cardImage.setOnTouchListener(GestureTouchListener(gestureTap))

        // The heart button toggles both ways, e.g. false becomes true and true becomes false, and
        // plays only the small heart animation.
        holder.heart.setOnClickListener {
            deal.run {
                isFavorite = !deal.isFavorite
                onDealFavorite(id, isFavorite)
                holder.heart.setImageDrawable(favoriteIcon(isFavorite))
                animateFavorite(holder, false)
            }
        }

        // Entrance animation uses a Lollipop-only interpolator and annotation, so it is skipped on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animateItemEntrance(holder.cardView, position)
        }
    }

    private fun animateFavorite(holder: DealHolder, withBigHeart: Boolean) {
        if (withBigHeart) {
            val bigHeartAnimation = AnimationUtils.loadAnimation(activity, R.anim.big_heart_tap)
            bigHeartAnimation.setAnimationListener(AnimationEndHider(holder))
            // The big heart is shown before starting; AnimationEndHider hides it again when the
            // animation ends.
            holder.bigHeart.visibility = View.VISIBLE
            holder.bigHeart.startAnimation(bigHeartAnimation)
        }
        val smallHeartAnimation = AnimationUtils.loadAnimation(activity, R.anim.heart_tap)
        holder.heart.startAnimation(smallHeartAnimation)
    }

    /**
     * Returns a filled red heart for favorites and an outlined gray heart otherwise, or null if
     * the drawable can't be loaded.
     */
    private fun favoriteIcon(favorite: Boolean): Drawable? {
        val icon = if (favorite) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border
        val drawable = ContextCompat.getDrawable(activity, icon)
        return drawable?.let { DrawableCompat.wrap(it) }?.let {
            val colorId = if (favorite) R.color.red_500 else R.color.gray_500
            // mutate() gives this drawable its own state, so tinting it does not recolor other
            // uses of the same resource.
            DrawableCompat.setTint(it.mutate(), ContextCompat.getColor(activity, colorId))
            it
        }
    }

    // Items bound soon after the first one slide in, starting further down the further they are in the list.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun animateItemEntrance(group: ViewGroup, position: Int) {
        // The first call records now as the start time; later calls reuse it.
        val animationStartTime = this.animationStartTime ?: System.currentTimeMillis()
                .also { this.animationStartTime = it }
        // Fraction of the 750 ms window left, clamped at 0. Example: bound 300 ms after the start
        // gives (750 - 300) / 750 = 0.6; bound after 800 ms gives 0.
        val animationProgressFactor = Math.max((animationDuration - (System.currentTimeMillis().toDouble().minus(animationStartTime))) / animationDuration, 0.0)
        if (animationProgressFactor != 0.0) {
            val startPosition = position.toDouble()
            // Rows further down start further below, growing with the square of position. Example:
            // position 2 at factor 0.6 starts at (1 + 0.45 * 4) * 0.6 = 1.68 * offsetY.
            group.translationY = (offsetY + 0.45 * offsetY * startPosition * startPosition).times(animationProgressFactor).toFloat()
            // Alpha starts between 0.85 and 1.0; at factor 0.6 it is 0.85 + 0.09 = 0.94.
            group.alpha = (0.85f + 0.15 * animationProgressFactor).toFloat()
            // The animation runs only for the remaining share of the window, e.g. 750 * 0.6 = 450
            // ms, so late rows settle at the same time as early ones.
            group.animate()
                    .translationY(0f).alpha(1f)
                    .setInterpolator(interpolator)
                    .setDuration(animationDuration.times(animationProgressFactor).toLong())
                    .start()
        }
    }

    /**
     * One extra row for the pump info, so with no deals the list still shows the pump row.
     */
    override fun getItemCount(): Int {
        return deals.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            PUMP_INFO
        } else {
            DEAL_ITEM
        }
    }

    /**
     * Views of the pump-info row, looked up once when the holder is created.
     */
    class PumpInfoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.pump_info_title)
        val message: TextView = itemView.findViewById(R.id.pump_info_message)
        val cancelButton: Button = itemView.findViewById(R.id.cancel_pump)
    }

    /**
     * Views of one deal row; bigHeart is the overlay animated on image taps, heart is the toggle
     * button.
     */
    class DealHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.dealCard)
        val cardImage: ImageView = itemView.findViewById(R.id.cardImage)
        val cardMessage: TextView = itemView.findViewById(R.id.cardMessage)
        val heart: ImageView = itemView.findViewById(R.id.heart)
        val bigHeart: ImageView = itemView.findViewById(R.id.bigHeart)
    }
}
