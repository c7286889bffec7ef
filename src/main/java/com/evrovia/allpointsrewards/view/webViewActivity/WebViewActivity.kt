/*
 * Hosts a web page under a toolbar and lets the location helper configure its WebView. Callers
 * build the launching intent through the companion helpers. These store either a target URL or
 * inline HTML as extras, plus an optional title and navigation icon. onCreate reads the title and
 * icon back, sets up the toolbar and progress bar, then hands a WebViewClient to
 * LocationAccessRequester.setupWebView. That client sends mailto links to an email app, fills an
 * empty toolbar title from the page title, and closes the screen once a load error is
 * acknowledged. Activity and permission results go to the same helper.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.riiser.R

/**
 * Declared open so it can be subclassed. It satisfies ActivityLocationSource through
 * locationMixin, which is assigned only in onCreate, so reading it earlier throws.
 */
open class WebViewActivity : AppCompatActivity(), ActivityLocationSource {

    override lateinit var locationMixin :LocationAccessRequester
    private lateinit var toolbarMixin: ToolbarMixin

    companion object {

        fun start(activity: Activity, webUrl: String, title: String? = null, navigationResourceDrawable: Int? = null)
                : Unit = activity.startActivity(createIntent(activity, webUrl, title, navigationResourceDrawable))

        /**
         * Builds the intent that start launches, without launching it. The extra keys must stay
         * identical to the ones onCreate reads, or the title and icon come back null.
         */
        fun createIntent(activity: Activity, webUrl: String, title: String? = null, navigationResourceDrawable: Int? = null)
                : Intent = Intent(activity, WebViewActivity::class.java)
                .putExtra("title", title)
                .putExtra("webUrl", webUrl)
                .putExtra("navigationResourceDrawable", navigationResourceDrawable)

        /**
         * Launches the screen with inline content instead of a URL. baseUrl, mimeType, encoding
         * and historyUrl each go under their own key, and no webUrl extra is set.
         */
        fun loadData(activity: Activity,
                     baseUrl: String? = null,
                     data: String,
                     mimeType: String = "text/html",
                     encoding: String? = "UTF-8",
                     historyUrl: String? = null,
                     title: String? = null,
                     navigationResourceDrawable: Int? = null)
                = activity.startActivity(
                Intent(activity, WebViewActivity::class.java)
                        .putExtra("title", title)
                        .putExtra("baseUrl", baseUrl)
                        .putExtra("data", data)
                        .putExtra("mimeType", mimeType)
                        .putExtra("encoding", encoding)
                        .putExtra("historyUrl", historyUrl)
                        .putExtra("navigationResourceDrawable", navigationResourceDrawable)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)
        toolbarMixin = ToolbarMixin(this)
        // The title comes from the extra; when that extra was absent it is null, which leaves
        // onPageFinished free to fill it in.
        toolbarMixin.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            title = intent.getStringExtra("title")
        }
        locationMixin = LocationAccessRequester(this)
        // The icon extra is read as a Serializable because putExtra with a nullable Int stores a
        // boxed Integer; when no icon was passed, the toolbar keeps its default.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        (intent.getSerializableExtra("navigationResourceDrawable") as Int?)?.let { toolbarMixin.toolbar.setNavigationIcon(it) }
        // The progress bar may be missing from the layout, hence the safe call; when present it
        // starts visible at zero.
        findViewById<ProgressBar>(R.id.toolbar_progress_bar)?.apply {
            visibility = View.VISIBLE
            progress = 0
        }
        // Returns true when the URL was consumed here and the WebView must not load it, and false
        // to let it load. Only mailto is handled; lowercasing makes MAILTO match too.
        val schemeHandler = { scheme: String, schemeSpecificPart: String ->
            when (scheme.toLowerCase()) {
                "mailto" -> {
                    try {
                        val emailIntent = Intent(
                                Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", schemeSpecificPart, null)
                        )
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject))
                            .putExtra(Intent.EXTRA_TEXT, getString(R.string.body))
                        startActivity(emailIntent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    // The link counts as handled even when no email app exists and the exception
                    // is caught, so the WebView never tries to open a mailto URL itself.
                    true
                }
                else -> false
            }
        }


        locationMixin.setupWebView {
            webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    // Update the toolbar title
                    toolbarMixin.toolbar.apply {
                        // Only do it once, that is when there is no title already set
                        if(title == null) {
                            title = view.title
                        }

                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val (scheme, schemeSpecificPart) = Pair(url.substringBefore(':'), url.substringAfter(':', ""))
                    return schemeHandler(scheme, schemeSpecificPart)
                }

                // Newer overload with a parsed Uri; the encoded scheme-specific part keeps percent
                // escapes as they appear in the link.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val (scheme, schemeSpecificPart) = Pair(request.url.scheme, request.url.encodedSchemeSpecificPart)
                    return schemeHandler(scheme, schemeSpecificPart)
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    val builder = AlertDialog.Builder(this@WebViewActivity, R.style.MyWebViewDialogAlert)
                    // Pressing OK dismisses the dialog, which fires the dismiss listener and
                    // finishes the activity. Because the dialog is not cancelable, back and
                    // outside taps cannot close it.
                    builder.setMessage(getString(R.string.error_code) + " " + errorCode + " " + description + " (" + failingUrl + ")")
                                .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener { finish() }
                            .setCancelable(false)
                    builder.show()
                }
            }


        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after super so that results for requests the location helper started reach it.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
