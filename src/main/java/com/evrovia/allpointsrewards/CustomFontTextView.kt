/*
 * A TextView with the same font hook as CustomFontButton: each constructor first runs the
 * AppCompat superclass constructor, then hands the view to TextFontHelper.
 */
package com.evrovia.allpointsrewards

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.evrovia.allpointsrewards.core.utility.font.TextFontHelper

/**
 * Kotlin's LeakingThis warning is silenced because every constructor passes this out to the
 * helper.
 */
@Suppress("LeakingThis")
class CustomFontTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        TextFontHelper.applyCustomFont(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        TextFontHelper.applyCustomFont(this, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        TextFontHelper.applyCustomFont(this, attrs)
    }

}
