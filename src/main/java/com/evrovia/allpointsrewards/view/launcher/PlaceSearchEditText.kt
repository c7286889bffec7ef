/*
 * Edit text that catches a released back key before the input method handles it, runs an optional
 * callback and hides the soft keyboard itself.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager

class PlaceSearchEditText : android.support.v7.widget.AppCompatEditText {
    /**
     * This is a val, so each constructor below must assign it.
     */
    private val inputMethodManager: InputMethodManager

    /**
     * When this is null, back is still caught and the keyboard still hidden, but no callback runs.
     */
    var onKeyPreIme: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Only back ACTION_UP is caught; back ACTION_DOWN, other keys and null events go to super
     * unchanged. Returning false after hiding the keyboard leaves the event unhandled, so dispatch
     * goes on.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyPreIme?.invoke()

            //Hide the keyboard here without calling super
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            return false
        }

        return super.onKeyPreIme(keyCode, event)
    }
}
