/*
 * Sets the loader fragment's status text, with animation, when its delayed emission arrives.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.riiser.R
import io.reactivex.functions.Consumer

internal class LoaderTextConsumer(private val text: String,
                                  private val fragment: com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayLoaderFragment,
                                  private val delay: Long) : Consumer<Unit> {
    override fun accept(it: Unit) {
        // Runs on the main thread because the subscription observes there, and it needs the
        // fragment's view to exist.
        val tv = fragment.view!!.findViewById<CustomFontTextView>(R.id.loaderText)
        tv.setTextAnimated(text, R.integer.mobile_pay_medium_animation)
    }
}
