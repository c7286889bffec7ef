package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.evrovia.riiser.R

/**
 * Plays the YouTube video of a reward or deal, whose id is passed in the "VideoUrl" extra, in YouTube's embedded player.
 */
class PlayerViewDemoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.loadUrl(getString(R.string.youtube_video, intent.getStringExtra("VideoUrl") ?: ""))
    }
}
