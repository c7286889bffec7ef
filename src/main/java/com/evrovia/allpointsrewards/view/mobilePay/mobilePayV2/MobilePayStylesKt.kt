/*
 * Styling and animation helpers for the mobile pay screens. The root background is chosen in this
 * order: a downloaded image, then a top-to-bottom gradient, then a solid color. Text color changes
 * and alpha fade-ins take their durations from integer resources. Alert and progress dialogs get
 * their typefaces applied here. The fade helpers make the view visible only when the fade ends on
 * Lollipop and newer, and at once on older versions.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.annotation.ColorRes
import android.support.annotation.IntegerRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.core.config.getBackgroundColor
import com.evrovia.allpointsrewards.core.config.getBackgroundGradientColors
import com.evrovia.allpointsrewards.core.config.getBackgroundImage
import com.evrovia.allpointsrewards.core.utility.font.TextFontHelper
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * rootLayout must contain an ImageView with id background, which is shown only once an image
 * loads; in every other case the layout's own background is replaced.
 */
fun Context.setBackgroundFromConfig(rootLayout: ViewGroup) {
    // Builds a two-stop gradient from the first and last entries of the set, so a one-entry set
    // gives a flat gradient of that color and any middle entries are ignored.
    val parseGradientColors = { colors: Set<String>? ->
        try {
            intArrayOf(
                    Color.parseColor(colors?.first()),
                    Color.parseColor(colors?.last())
            )
        } catch (e: Exception) {
            // Three cases end here and make the caller fall back to the plain color: a null set
            // reaches Color.parseColor as null, an empty set throws from first(), and a malformed
            // color string throws IllegalArgumentException.
            null
        }
    }

    // The image branch's let yields Unit, so once an image URL is configured the elvis fallbacks
    // below are skipped, and the gradient or color is applied only from the Picasso callbacks.
    getBackgroundImage()?.let { backgroundImageUrl ->
        Picasso.get().load(backgroundImageUrl).into(object : Target {
            // Paints the gradient or color while the download runs, so the screen is not left bare
            // until the image arrives.
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                parseGradientColors(getBackgroundGradientColors())?.let { colors ->
                    rootLayout.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                } ?: getBackgroundColor()?.let { color ->
                    rootLayout.setBackgroundColor(Color.parseColor(color))
                }
            }

            // On download failure, the same gradient-then-color fallback stays as the final
            // background.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                parseGradientColors(getBackgroundGradientColors())?.let { colors ->
                    rootLayout.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                } ?: getBackgroundColor()?.let { color ->
                    rootLayout.setBackgroundColor(Color.parseColor(color))
                }
            }

            // Reveals the ImageView with the bitmap; the layout background set in onPrepareLoad is
            // left as it is.
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                rootLayout.findViewById<ImageView>(R.id.background).let { background ->
                    background.visibility = View.VISIBLE
                    background.setImageBitmap(bitmap)
                }
            }
        })
    } ?: getBackgroundGradientColors()?.let { colors ->
        parseGradientColors(colors)?.let { colorsParsed ->
            rootLayout.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsParsed)
        } ?: getBackgroundColor()?.let { color ->
            rootLayout.setBackgroundColor(Color.parseColor(color))
        }
    } ?: getBackgroundColor()?.let { backgroundColor ->
        rootLayout.setBackgroundColor(Color.parseColor(backgroundColor))
    }
}

/**
 * Animates from the current text color to the resource color through the textColor property, which
 * ObjectAnimator drives via setTextColor, blending channels with ArgbEvaluator. If the target
 * already equals the current color, takeIf gives null, nothing runs, and the expression evaluates
 * to null.
 */
fun TextView.animateTextColor(@ColorRes colorRes: Int, @IntegerRes durationRes: Int) =
    ContextCompat.getColor(context, colorRes).takeIf { it != this.currentTextColor }?.let { color ->
        ObjectAnimator.ofObject(this, "textColor", ArgbEvaluator(), currentTextColor, color)
            .setDuration(this.resources.getInteger(durationRes).toLong())
            .let { animator ->
                animator.addListener(object : Animator.AnimatorListener {
                    // Pins the target color after the animation ends, so the final state does not
                    // depend on the last interpolated frame.
                    override fun onAnimationEnd(animator: Animator?) {
                        this@animateTextColor.setTextColor(color)
                    }

                    override fun onAnimationCancel(animator: Animator?) {}
                    override fun onAnimationRepeat(animator: Animator?) {}
                    override fun onAnimationStart(animator: Animator?) {}
                })
                animator.start()
            }
    }

fun TextView.setTextFromResource(@StringRes res: Int, @IntegerRes durationRes: Int) {
    setTextAnimated(context.getString(res), durationRes)
}

/**
 * Replaces the text at once, then fades the view from transparent to opaque; the view is made
 * visible only when the fade finishes.
 */
fun TextView.setTextAnimated(string: String, @IntegerRes durationRes: Int) {
    this.text = string
    // Below Lollipop no fade plays and the view is shown immediately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val animation = AlphaAnimation(0.0f, 1.0f).apply {
            interpolator = DecelerateInterpolator()
            duration = resources.getInteger(durationRes).toLong()
        }
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                this@setTextAnimated.visibility = View.VISIBLE
            }
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
        })
        startAnimation(animation)
    } else {
        visibility = View.VISIBLE
    }
}

/**
 * Resolves the font assets named by the string resource in regular and bold style, then gives the
 * message regular and the positive, negative and neutral buttons bold. The window's views exist
 * only after the dialog is shown, so call this after show().
 */
fun AlertDialog.applyDialogTypefaces(@StringRes fontRes: Int) {
    this.context.getString(fontRes).let { fontAssets ->
        val regularTypeface = TextFontHelper.resolveTypeface(context, fontAssets, context.resources.getInteger(R.integer.font_style_regular))
        val boldTypeface = TextFontHelper.resolveTypeface(context, fontAssets, context.resources.getInteger(R.integer.font_style_bold))
        window.findViewById<TextView>(android.R.id.message).typeface = regularTypeface
        window.findViewById<TextView>(android.R.id.button1).typeface = boldTypeface
        window.findViewById<TextView>(android.R.id.button2).typeface = boldTypeface
        window.findViewById<TextView>(android.R.id.button3).typeface = boldTypeface
    }
}

/**
 * Works like the alert dialog version, but restyles only the message text, in regular style.
 */
fun ProgressDialog.applyProgressDialogTypeface(@StringRes fontRes: Int) {
    this.context.getString(fontRes).let { fontAssets ->
        val typeface = TextFontHelper.resolveTypeface(context, fontAssets, context.resources.getInteger(R.integer.font_style_regular))
        window.findViewById<TextView>(android.R.id.message).typeface = typeface
    }
}

/**
 * Fades the view in, defaulting to the medium mobile pay duration.
 */
fun View.fadeIn(@IntegerRes durationRes: Int = R.integer.mobile_pay_medium_animation) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val animation = AlphaAnimation(0.0f, 1.0f).apply {
            interpolator = DecelerateInterpolator()
            duration = resources.getInteger(durationRes).toLong()
        }
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                this@fadeIn.visibility = View.VISIBLE
            }
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
        })
        startAnimation(animation)
    } else {
        visibility = View.VISIBLE
    }
}
