/*
 * Small helpers. One shows a view or collapses it with GONE, two set text and hide the view when
 * that text is null or blank, and one adds extras to an intent and returns it.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evrovia.allpointsrewards.view.putIntentExtras

fun View.setVisible(visible: Boolean) {
    visibility = if(visible) {
       View.VISIBLE
    } else {
       View.GONE
    }
}

fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    // For example, text " " is still set, but the view becomes GONE.
    setVisible(!text.isNullOrBlank())
}

fun Button.setTextOrHide(text: CharSequence?) {
    this.text = text
    setVisible(!text.isNullOrBlank())
}

fun Intent.putExtras(vararg extras: Pair<String, Any?>): Intent = apply { putIntentExtras(this, extras) }
