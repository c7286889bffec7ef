/*
 * A view that draws page dots for a ViewPager. setViewPager moves a page listener from the old
 * pager to the new one. A page selection or a change of colour or radius redraws the view, and
 * onDraw reads the pager's page count and current item each time.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * One dot per page of the attached pager, the current page filled; no pager draws nothing.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var radius = 3f * resources.displayMetrics.density
        set(value) { field = value; invalidate() }
    var pageColor = Color.LTGRAY
        set(value) { field = value; invalidate() }
    var fillColor = Color.DKGRAY
        set(value) { field = value; invalidate() }
    private var viewPager: ViewPager? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val listener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = invalidate()
    }

    fun setViewPager(pager: ViewPager?) {
        // The listener is removed from the old pager first, so a replaced pager no longer redraws
        // this view.
        viewPager?.removeOnPageChangeListener(listener)
        viewPager = pager
        pager?.addOnPageChangeListener(listener)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pager = viewPager ?: return
        val count = pager.adapter?.count ?: 0
        val gap = radius * 3
        // Centres the row of dots, which are 3 radii apart. With radius 3, 4 pages and width 100,
        // the first dot sits at (100 - 27) / 2 = 36.5.
        var x = (width - gap * (count - 1)) / 2f
        for (i in 0 until count) {
            paint.color = if (i == pager.currentItem) fillColor else pageColor
            canvas.drawCircle(x, height / 2f, radius, paint)
            x += gap
        }
    }
}
