/*
 * A RecyclerView decoration that leaves room for a divider around rows and paints it there.
 * getItemOffsets and onDraw both decide through hasTop and hasBottom, so the space kept and the
 * divider painted agree. Each divider is the drawable's intrinsic height tall and spans the list's
 * width inside its padding.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.list

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws divider between the rows of a vertical list, and above the first or below the last row
 * when asked to. A null divider draws nothing.
 */
class DividerDecoration(private val divider: Drawable?, private val showFirst: Boolean, private val showLast: Boolean)
    : RecyclerView.ItemDecoration() {

    /**
     * Every row after the first gets a top divider, which is the line between it and the row
     * above. Row 0 gets one only when showFirst is set. A detached view reports -1 and gets none.
     */
    private fun hasTop(parent: RecyclerView, view: View) = parent.getChildAdapterPosition(view).let { it > 0 || (it == 0 && showFirst) }

    /**
     * With no adapter or no items the last index is -1, which matches no row.
     */
    private fun hasBottom(parent: RecyclerView, view: View) =
            showLast && parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val h = divider?.intrinsicHeight ?: return
        outRect.set(0, if (hasTop(parent, view)) h else 0, 0, if (hasBottom(parent, view)) h else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (hasTop(parent, child)) d.apply { setBounds(parent.paddingLeft, child.top - intrinsicHeight, parent.width - parent.paddingRight, child.top) }.draw(c)
            if (hasBottom(parent, child)) d.apply { setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + intrinsicHeight) }.draw(c)
        }
    }
}
