/*
 * Shows a fixed HTML string in a list row whose view is a WebView. Links the user taps open in a
 * separate WebViewActivity instead of loading inside the row.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R

class WebViewAdapter(val activity: Activity, private val webViewData: String): RowDelegate() {

    override fun getLayoutId() = R.layout.webview_list_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        // The root of the row layout must be a WebView, or this cast throws.
        val webView = view as WebView
        webView.webViewClient = object: WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view1: WebView,
                url: String
            ): Boolean {
                WebViewActivity.start(activity, url, null, R.drawable.ic_close_white_24dp) //Opens links in a new web page
                return true
            }
        }
        return WebViewViewHolder(webView)
    }

    class WebViewViewHolder(val webView: WebView) : RecyclerView.ViewHolder(webView)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as WebViewViewHolder
        /**
         * loadData treats the text like a URL, so each # is escaped to %23; otherwise the content
         * after the first # could be lost as a fragment.
         */
        viewHolder.webView.loadData(webViewData.replace("#", "%23"), "text/html", "utf-8")
    }

}
