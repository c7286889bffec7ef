package com.evrovia.allpointsrewards.view.onboardingScreen

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Scroller

import java.lang.reflect.Field

/**
 * A Slides View Pager is a View Pager used for displaying the slides of the tutorial
 */
class SlidesViewPager : ViewPager{

    /**
     * Ignores any duration passed in, so every page scroll uses this class's duration, 350 ms by
     * default.
     */
    private inner class SlideScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        private var duration = 350

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, this.duration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, duration)
        }

        fun setDuration(newDuration: Int) {
            duration = newDuration
        }
    }

    private lateinit var scroller: SlideScroller

    constructor(context: Context) : super(context) {
        initScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initScroller()
    }

    private fun initScroller() {
        try {
            // Replaces ViewPager's private "mScroller" field by reflection. If the lookup fails,
            // the stock scroller stays and setScrollDuration throws, because scroller is never
            // initialized.
            val scrollerField: Field = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true

            val sInterpolator: Interpolator = DecelerateInterpolator()
            scroller = SlideScroller(this.context, sInterpolator)

            scrollerField.set(this, scroller)

        } catch (e: Exception) {
            // do nothing
        }
    }

    fun setScrollDuration(duration: Int) {
        scroller.setDuration(duration)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // adjust the height for the image aspect ratio
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)

        // Only AT_MOST is adjusted; EXACTLY and UNSPECIFIED heights pass through unchanged. Height
        // = 1.0506 × 0.9 × width. For a width of 1000 px: 900 × 1.0506 ≈ 946 px.
        if (heightMode == MeasureSpec.AT_MOST) {
            val imageAspectRatio = 1.05060240963855  // width / height
            val viewPadding = 0.10   // left padding + right padding / image width
            height = Math.round(imageAspectRatio * ((1.0 - viewPadding) * MeasureSpec.getSize(widthMeasureSpec))).toInt()
        }

        val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMode)

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
