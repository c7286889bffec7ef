package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Takes the width it is given and a height that keeps the picture's aspect ratio.
 */
class AspectRatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val d = drawable ?: return
        if (d.intrinsicWidth > 0) setMeasuredDimension(measuredWidth, measuredWidth * d.intrinsicHeight / d.intrinsicWidth)
    }
}
