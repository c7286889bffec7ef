/*
 * Opens the stored url in WebViewActivity on click, and does nothing when the url is null.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.view.View
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity

class LinkClickListener(private val url: String?, private val activity: MobileIdActivity) :
        View.OnClickListener {
    override fun onClick(view: View?) {
        url?.let {
            WebViewActivity.start(activity, it)
        }
    }
}
