/*
 * Chooses a bundled typeface for a TextView from its XML attributes. applyCustomFont reads a font
 * name and style from the CustomTextView styleable, falling back to the platform textStyle.
 * resolveTypeface maps that pair to an asset file loaded through TypefaceCache. Only the
 * Montserrat name resource yields a typeface; any other name gives null.
 */
package com.evrovia.allpointsrewards.core.utility.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.evrovia.riiser.R

object TextFontHelper {

    fun applyCustomFont(tv: TextView, attrs: AttributeSet? = null) {
        // Indexes 0 and 1 are positions in the CustomTextView attribute array, so they follow the
        // order its attributes are declared in.
        val sets = tv.context.obtainStyledAttributes(attrs, R.styleable.CustomTextView)
        val font = sets.getString(0)?: ""
        var style = sets.getInt(1, 0)

        // Style 0 means no custom style was set, so android:textStyle is read instead, where 0 is
        // normal and 1 is bold.
        if (style == 0) {
            val globalTextStyle = "http://schemas.android.com/apk/res/android"
            val styleId = "textStyle"
            style = attrs?.getAttributeIntValue(globalTextStyle, styleId, 0) ?: 0
        }

        tv.typeface = resolveTypeface(tv.context, font, style)

        sets.recycle()
    }

    fun resolveTypeface(context: Context, fontName: String, style: Int): Typeface? =
        when(fontName) {
            context.getString(R.string.font_name_source_montserrat) ->
                when {
                    style == context.resources.getInteger(R.integer.font_style_regular) ||
                            style == 0  ->
                        TypefaceCache.loadTypeface(context, "montserrat_regular.ttf")
                    style == context.resources.getInteger(R.integer.font_style_medium) ->
                        TypefaceCache.loadTypeface(context, "montserrat_medium_regular.ttf")
                    style == context.resources.getInteger(R.integer.font_style_semi_bold) ->
                        TypefaceCache.loadTypeface(context, "montserrat_semi_bold_regular.ttf")
                    style == context.resources.getInteger(R.integer.font_style_bold) ||
                            style == 1 ->
                        TypefaceCache.loadTypeface(context, "montserrat_bold_regular.ttf")
                    else -> //Regular Font
                        TypefaceCache.loadTypeface(context, "montserrat_regular.ttf")
                }
            else             -> null
        }
}
