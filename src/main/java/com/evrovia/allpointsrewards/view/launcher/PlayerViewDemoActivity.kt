package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video of a reward or deal, passed in the "VideoUrl" extra, with the media controls.
 */
class PlayerViewDemoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("VideoUrl") ?: ""))
        videoView.setOnCompletionListener { finish() }
        videoView.start()
    }
}
