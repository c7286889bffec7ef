/*
 * Shows a web page full-screen in immersive mode with a floating close button, and keeps content
 * visible when the soft keyboard opens. onCreate wires the close button and installs a layout
 * listener. That listener pins the WebView to full height and shifts it up while the keyboard
 * covers much of the screen. LocationAccessRequester then configures the WebView with an error
 * dialog, cookie acceptance and a JavaScript bridge named Android, which lets the page hide the
 * close button and its gradient. Immersive flags are reapplied on resume, on focus gain and on
 * each visible-height change, and activity and permission results go to the location helper.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.riiser.R

class WebViewLandscapeActivity : AppCompatActivity(), ActivityLocationSource {

    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonGradient: View

    companion object {

        /**
         * Uses the same extra keys as WebViewActivity; onCreate in this class reads none of them
         * itself.
         */
        fun createIntent(activity: Activity, webUrl: String, title: String? = null, navigationResourceDrawable: Int? = null)
                : Intent = Intent(activity, WebViewLandscapeActivity::class.java)
                .putExtra("title", title)
                .putExtra("webUrl", webUrl)
                .putExtra("navigationResourceDrawable", navigationResourceDrawable)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_fullscreen_activity)
        locationMixin = LocationAccessRequester(this)
        closeButton = findViewById<ImageView>(R.id.close_button).apply {
            setOnClickListener {
                onBackPressed()
            }
        }
        closeButtonGradient = findViewById<View>(R.id.close_button_gradient)

        // Resize view when keyboard shown
        val visibleFrame = Rect()
        val content = findViewById<FrameLayout>(android.R.id.content)
        val webView = findViewById<WebView>(R.id.web_view)
        // These locals are captured by the listener and keep their values across its calls for the
        // life of the activity.
        var isFirstLayout = true
        var lastVisibleHeight: Int? = null
        webView.viewTreeObserver.addOnGlobalLayoutListener {
            content.getWindowVisibleDisplayFrame(visibleFrame)
            val visibleHeight = visibleFrame.bottom - visibleFrame.top
            val myViewLayoutParams = webView.layoutParams as FrameLayout.LayoutParams
            val screenHeight = webView.rootView.height
            // On the first pass the WebView is fixed to the root view's height, so later keyboard
            // changes move it by margin rather than resizing it.
            if(isFirstLayout) {
                isFirstLayout = false
                myViewLayoutParams.height = screenHeight
                webView.requestLayout()
            }
            // Acts only when the visible height changed. The requestLayout below triggers another
            // global layout, and this check stops that pass from repeating the work.
            if (lastVisibleHeight == null || lastVisibleHeight != visibleHeight) {
                val bottomMargin = screenHeight - visibleHeight
                // Example: a screen of 1080 with 600 visible leaves 480 covered, more than a
                // quarter (270), so topMargin becomes -240. With 1000 visible, only 80 is covered,
                // and topMargin resets to 0.
                myViewLayoutParams.topMargin = if (bottomMargin > screenHeight / 4) -(bottomMargin / 2) else 0
                applyImmersiveMode()
                webView.requestLayout()
                lastVisibleHeight = visibleHeight
            }
        }
        locationMixin.setupWebView {
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    val builder = AlertDialog.Builder(this@WebViewLandscapeActivity, R.style.MyWebViewDialogAlert)
                    // The dialog is not cancelable, and dismissing it with OK finishes the
                    // activity. The message prefix here is fixed text rather than a string
                    // resource.
                    builder.setMessage("Error Code: " + errorCode + " " + description + " (" + failingUrl + ")")
                                .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener { finish() }
                            .setCancelable(false)
                    builder.show()
                }
            }

            // Allow cookies to persist
            CookieManager.getInstance().setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Per-WebView third-party cookie acceptance exists only from Lollipop on; the
                // receiver here is the WebView that setupWebView configures.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }

            // Attach javascript interface for a close button
            addJavascriptInterface(object {
                @JavascriptInterface
                fun hideCloseButton() {
                    // JavaScript interface methods run off the UI thread, so the visibility
                    // changes are posted to it. Pages call this as Android.hideCloseButton().
                    runOnUiThread {
                        closeButton.visibility = View.GONE
                        closeButtonGradient.visibility = View.GONE
                    }
                }
            }, "Android")
        }

    }

    /**
     * Hides the status and navigation bars and lays content out behind them; with sticky immersive
     * mode, a swipe shows the bars only briefly.
     */
    private fun applyImmersiveMode() {
        this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied only when the window regains focus, for example after a dialog or another
        // window has covered it.
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Calls super, then passes the permission answer to the location helper that asked for it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
