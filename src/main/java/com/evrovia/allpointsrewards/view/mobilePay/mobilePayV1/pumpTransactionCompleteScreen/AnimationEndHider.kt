/*
 * Listener that sets a deal row's big heart to invisible when its animation ends, so the overlay,
 * shown just before starting, appears only while animating.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.view.View
import android.view.animation.Animation

class AnimationEndHider(private val holder: PumpTransactionAdapter.DealHolder) : Animation.AnimationListener{
    override fun onAnimationEnd(animation: Animation?) {
        holder.bigHeart.visibility = View.INVISIBLE
    }
    override fun onAnimationRepeat(animation: Animation?) {}
    override fun onAnimationStart(animation: Animation?) {}
}
