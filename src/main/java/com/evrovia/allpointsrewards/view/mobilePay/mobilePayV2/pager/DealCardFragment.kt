/*
 * Shows one deal card in the pager: its title, first image and a heart that marks the deal as a
 * favorite. newInstance puts the card into the fragment arguments and onCreate reads it back, then
 * onViewCreated binds the views and wires two inputs. A single tap on the image only ever marks
 * the deal as a favorite and plays a large heart animation, while a click on the heart toggles the
 * state. Each change is written onto the shared Deal object, redrawn through loadHeartIcon and
 * sent on through PostFavoriteForOfferIntentService.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.GestureDetectorCompat
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.mobilePay.PostFavoriteForOfferIntentService
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class DealCardFragment : Fragment() {

    /**
     * Stays null if the arguments hold no card under "dealCard", and in that case onViewCreated
     * binds nothing.
     */
    private var card: DealPageCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        card = arguments?.getParcelable("dealCard")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_deal_card_mobile_pay, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        card?.let { card ->
            val deal = card.deal
            // Without an attached activity there is no context for the gesture detector or the
            // drawables, so binding stops here.
            val activity = activity ?: return
            view.findViewById<CustomFontTextView>(R.id.title).text = card.title
            // deal.images must hold at least one entry; first() throws on an empty list.
            Picasso.get()
                .load(deal.images.first())
                .into(view.findViewById<AspectRatioImageView>(R.id.cardImage))
            view.findViewById<ImageView>(R.id.heart).setImageDrawable(loadHeartIcon(activity, deal.isFavorite))

            val gestureDetector = GestureDetectorCompat(activity, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    // A tap on the image never removes a favorite; the service is called only when
                    // the state changes from false to true.
                    if (!deal.isFavorite) {
                        deal.isFavorite = true
                        postFavorite(activity, deal.id, deal.isFavorite)
                        view.findViewById<ImageView>(R.id.heart).setImageDrawable(loadHeartIcon(activity, deal.isFavorite))
                    }
                    animateHeart(true)
                    return true
                }

                // Returning true for the down event consumes it, so the touch listener keeps
                // receiving the events that complete the tap.
                override fun onDown(e: MotionEvent?): Boolean {
                    return true
                }
            })

            view.findViewById<AspectRatioImageView>(R.id.cardImage).setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
            // Unlike the image tap, a click flips the state both ways and posts every change.
            view.findViewById<ImageView>(R.id.heart).setOnClickListener {
                deal.isFavorite = !deal.isFavorite
                postFavorite(activity, deal.id, deal.isFavorite)
                view.findViewById<ImageView>(R.id.heart).setImageDrawable(loadHeartIcon(activity, deal.isFavorite))
                animateHeart(false)
            }
        }
    }

    private fun postFavorite(context: Context, id: Int, favorite: Boolean) {
        PostFavoriteForOfferIntentService.startSetFavorite(context, id.toString(), favorite)
    }

    /**
     * Picks the filled red heart or the outlined gray one, and returns null if the drawable cannot
     * be loaded.
     */
    private fun loadHeartIcon(activity: Activity, favorite: Boolean): Drawable? {
        val context: Context = activity
        val d = ContextCompat.getDrawable(
            context,
            if (favorite) {
                R.drawable.ic_favorite_black_24dp
            } else {
                R.drawable.ic_favorite_border
            }
        ) ?: return null
        return DrawableCompat.wrap(d)?.let {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // uses of the same resource.
            DrawableCompat.setTint(
                it.mutate(),
                ContextCompat.getColor(
                    context,
                    if (favorite) {
                        R.color.red_500
                    } else {
                        R.color.gray_500
                    }
                )
            )
            return it
        }
    }

    /**
     * When big is true, the overlay heart is shown and then hidden again when its animation ends;
     * the small heart pulse runs in both cases. The view!! calls require the fragment's view to
     * exist.
     */
    private fun animateHeart(big: Boolean) {
        if (big) {
            val animationBigHeart = AnimationUtils.loadAnimation(activity, R.anim.big_heart_tap)
            animationBigHeart.setAnimationListener(
                object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        view!!.findViewById<ImageView>(R.id.bigHeart).visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }
                }
            )
            view!!.findViewById<ImageView>(R.id.bigHeart).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.bigHeart).startAnimation(animationBigHeart)
        }

        val animation = AnimationUtils.loadAnimation(activity, R.anim.heart_tap)
        view!!.findViewById<ImageView>(R.id.heart).startAnimation(animation)
    }

    companion object {
        /**
         * Stores the card in the arguments Bundle so it survives fragment re-creation, which is
         * why DealPageCard must be Parcelable.
         */
        fun newInstance(deal: DealPageCard) = DealCardFragment().apply {
            arguments = Bundle().apply {
                putParcelable("dealCard", deal)
            }
        }
    }
}
