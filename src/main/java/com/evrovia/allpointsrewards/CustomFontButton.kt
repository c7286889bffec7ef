/*
 * A Button whose font is set right after the AppCompat superclass constructor finishes, by passing
 * the view and any XML attributes to TextFontHelper.applyCustomFont.
 */
package com.evrovia.allpointsrewards

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.evrovia.allpointsrewards.core.utility.font.TextFontHelper

class CustomFontButton : AppCompatButton {

    /**
     * Code-created buttons have no AttributeSet, so the helper receives only the view.
     */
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
