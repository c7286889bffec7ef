/*
 * Configures a ViewPager for the card list, attaches a CardPagerAdapter and returns it, and slides
 * the pager in from the right when isLollipopOrLater() is true.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.animation.ObjectAnimator
import android.content.res.Resources
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.animation.DecelerateInterpolator
import com.evrovia.allpointsrewards.view.isLollipopOrLater

fun setupCardPager(pager: ViewPager, fm: FragmentManager, cards: List<BaseCard>): CardPagerAdapter {
    // A negative margin makes adjacent pages overlap; -36dp becomes -72px at a density of 2.
    pager.pageMargin = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, -36F, Resources.getSystem().displayMetrics
    ).toInt()
    pager.offscreenPageLimit = 2
    val adapter = CardPagerAdapter(fm, cards)
    pager.adapter = adapter

    if (isLollipopOrLater()) {
        // Moves the pager from one full screen width to the right back to its resting place over
        // 300 ms.
        ObjectAnimator.ofFloat(
            pager, "translationX",
            Resources.getSystem().displayMetrics.widthPixels.toFloat(), 0F
        )
            .apply {
                duration = 300
                interpolator = DecelerateInterpolator()
                start()
            }
    }
    return adapter
}
