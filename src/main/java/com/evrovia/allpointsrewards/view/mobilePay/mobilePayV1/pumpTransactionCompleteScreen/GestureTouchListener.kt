/*
 * Touch listener that passes each touch event to the given gesture detector and returns the
 * detector's result as whether the event was consumed.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.support.v4.view.GestureDetectorCompat
import android.view.MotionEvent
import android.view.View

class GestureTouchListener(private val detector: GestureDetectorCompat): View.OnTouchListener{
    override fun onTouch(view: View?, event: MotionEvent?) = detector.onTouchEvent(event)
}
