/*
 * Prepares the screen's WebView and decides what it shows. setupWebView configures the view and
 * its chrome client, then loads content once the network is up, offering retry or quit when it is
 * not. loadContent takes the url from the intent and fills in its query parameters from stored
 * user data, the app's retailer value and, when asked for, the device location and geocoded
 * address. It then fetches that url through the app's HTTP client. The fetch callback hands the
 * final url, or for PDFs an embedded document viewer, to the WebView; intent data without a url is
 * loaded directly, and with neither a snackbar is shown.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.abbreviations
import com.evrovia.allpointsrewards.functional.conditional.whenTrue
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.observableUtil.isNetworkConnected
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

@SuppressLint("SetJavaScriptEnabled")
fun LocationAccessRequester.setupWebView(onWebViewReady: (WebView.() -> Unit)?) {
    val activity = this.activity
    val webView = activity.findViewById<WebView>(R.id.web_view).apply {
        settings.javaScriptEnabled = true
        settings.setSupportZoom(false)
        settings.displayZoomControls = false
    }

    webView.apply {
        webChromeClient = activity.createChromeClient()

        settings.apply {
            domStorageEnabled = true
            databaseEnabled = true
        }
    }

    // A non-blank webUrl takes precedence over data in loadContent.
    val webUrl = activity.intent.getStringExtra("webUrl")
    val data = activity.intent.getStringExtra("data")

    if (onWebViewReady != null) {
        onWebViewReady(webView)
    }

    // A local function so the Try again button can call it again: each retry re-checks
    // connectivity, and the dialog cannot be cancelled, so the user must retry or finish the
    // activity.
    fun loadOrShowError() {
        if (activity.isNetworkConnected()) {
            loadContent(webUrl, data)
        } else {
            AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.no_internet_connectivity))
                    .setMessage(activity.getString(R.string.no_internet_connectivity_message))
                    .setPositiveButton(activity.getString(R.string.try_again)) { _, _ ->
                        loadOrShowError()
                    }
                    .setNegativeButton(activity.getString(R.string.quit)) { _, _ ->
                        activity.finish()
                    }
                    .setCancelable(false)
                    .show()
        }
    }

    loadOrShowError()
}

/**
 * Picks a source in order: a non-blank url is fetched with filled-in parameters, else non-blank
 * data is rendered with the base, mime type, encoding and history url taken from intent extras,
 * else an indefinite snackbar offers to go back.
 */
fun LocationAccessRequester.loadContent(url: String?, data: String?) {
    val activity = this.activity

    if (!url.isNullOrBlank()) {
        val uri = Uri.parse(url)
        // The query is stripped from the base and each parameter is re-appended in
        // buildAndLoadUrl, so blank ones can be filled or dropped; for example
        // page?consumerId=&lang=en becomes page?consumerId=<user guid>&lang=en.
        val baseUri = Uri.parse(url!!.split("?").first())
        val builder = baseUri.buildUpon()

        // Fills in the query parameters the page asks for, then fetches the resulting url
        fun buildAndLoadUrl(location: Location?, address: Address?) {
            uri.queryParameterNames.forEach {
                // The url's own value is kept unless nullIfBlank clears it; then the lower-cased
                // name picks a stored or looked-up value, so matching ignores case while the
                // original name is appended. An admin area is replaced by its entry in
                // abbreviations when one exists.
                val paramValue = uri
                        .getQueryParameter(it)
                        ?.nullIfBlank()
                        ?: when (it.toLowerCase()) {
                            "consumerid" -> AppPreferences.getUserGuid(activity)
                            "name" -> AppPreferences.getUserPreference(activity, "login_user_name", null)
                            "latitude" -> location?.latitude?.toString()
                            "longitude" -> location?.longitude?.toString()
                            "adminarea" -> address?.adminArea?.let { abbreviations[it] ?: it }
                            "countrycode" -> address?.countryCode
                            "retailerid" -> activity.getString(R.string.app_retailer_value)
                            else -> uri.getQueryParameter(it)
                        }

                // Parameters still null or blank after filling, such as latitude with no known
                // location, are left out of the url.
                if (!paramValue.isNullOrBlank()) {
                    builder.appendQueryParameter(it, paramValue)
                }
            }

            val apiClient = AllPointRewardsApplication.getInstance().apiClient
            // The page is first requested through the app's shared HTTP client, traced by Firebase
            // Performance; the callback decides what the WebView finally loads.
            val request = Request.Builder().url(builder.build().toString()).get().build()
            val requestFactory = apiClient.httpClient.newCall(request)
            val webView = activity.findViewById<WebView>(R.id.web_view)
            val fetchCallback = activity.createFetchCallback(webView, builder.build().toString())

            FirebasePerfOkHttpClient.enqueue(requestFactory, fetchCallback)
        }

        // A Single of (location, address): a location lookup runs only when the url names
        // latitude, longitude, adminarea or countrycode in any case; when whenTrue yields null the
        // chain falls back to an immediate pair of nulls.
        val hasLocationParameters = uri.queryParameterNames
                .map { it.toLowerCase() }
                .let {
                    val hasLatLon = it.contains("latitude") || it.contains("longitude")
                    val hasLocationInfo = it.contains("adminarea") || it.contains("countrycode")

                    whenTrue(hasLatLon || hasLocationInfo)
                            ?.let {
                                // defaultIfEmpty(None) turns a lookup that ends without a value
                                // into an empty option, so toSingle emits instead of failing.
                                getLocationResult()
                                        .defaultIfEmpty(None)
                                        .toSingle()
                                        .flatMap { location ->
                                            val addr = whenTrue(hasLocationInfo)
                                                    ?.let {
                                                        // Reverse geocoding runs only when adminarea or
                                                        // countrycode is asked for and a location was found;
                                                        // it takes one US-locale result, and an IOException
                                                        // gives no address rather than failing the chain.
                                                        location.getOrNull()?.let { lastLocation ->
                                                            try {
                                                            Geocoder(activity, Locale.US)
                                                                    .getFromLocation(lastLocation.latitude, lastLocation.longitude, 1)
                                                                    .lastOrNull()
                                                            } catch (e: IOException) { null }
                                                        }
                                                    }

                                            Single.just(Pair(location.getOrNull(), addr))
                                        }
                            }
                }
                ?: Single.just<Pair<Location?, Address?>>(Pair(null, null))

        // Results arrive on the main thread because buildAndLoadUrl reads views and starts the
        // fetch; on any error the url is still built, just without location and address values.
        hasLocationParameters
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Pair<Location?, Address?>> { (location, address) -> buildAndLoadUrl(location, address) }, Consumer<Throwable> { buildAndLoadUrl(null, null) })
    } else if (!data.isNullOrBlank()) {
        activity.findViewById<WebView>(R.id.web_view).loadDataWithBaseURL(activity.intent.getStringExtra("baseUrl"), data, activity.intent.getStringExtra("mimeType"), activity.intent.getStringExtra("encoding"), activity.intent.getStringExtra("historyUrl"))
    } else {
        Snackbar.make(activity.findViewById<CoordinatorLayout>(R.id.coordinator_layout), activity.getString(R.string.page_could_not_load), Snackbar.LENGTH_INDEFINITE)
                .setAction(activity.getString(R.string.go_back)) { activity.onBackPressed() }
                .show()
    }
}

/**
 * Routes page-driven window, permission, progress and dialog events to this activity.
 */
fun Activity.createChromeClient(): WebChromeClient =
        object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                // A page closing its window acts like pressing back.
                this@createChromeClient.onBackPressed()
            }

            // The grant is not retained (last argument false), so the permission check repeats for
            // each prompt.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Location goes to the page only when the app holds the location permission
                callback.invoke(origin, ActivityCompat.checkSelfPermission(this@createChromeClient, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, false)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The progress bar is optional in the layout; it is shown on every update and
                // hidden again once progress reaches 100.
                this@createChromeClient.findViewById<ProgressBar>(R.id.toolbar_progress_bar)?.apply {
                    visibility = View.VISIBLE
                    progress = newProgress
                    if (newProgress >= 100) {
                        visibility = View.INVISIBLE
                    }
                }
            }

            // Returning true tells the WebView the app handles the dialog; since it cannot be
            // cancelled, the page's confirm resolves only through OK (confirm) or Cancel (cancel).
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@createChromeClient, R.style.MyWebViewDialogAlert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                        .setCancelable(false)
                        .show()
                return true
            }

            // Alerts use a non-cancelable dialog with only OK, which confirms the result so the
            // page resumes.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                showDialog(message, result)
                return true
            }

            fun showDialog(message: String, result: JsResult) {
                val builder = AlertDialog.Builder(this@createChromeClient, R.style.MyWebViewDialogAlert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                builder.create().show()
            }
        }

/**
 * OkHttp calls these methods off the main thread, so each UI step goes through runOnUiThread.
 */
fun Activity.createFetchCallback(webView: WebView, webUrl: String): Callback =
        object : Callback {
            // A failed fetch shows the error message and finishes the activity once the dialog is
            // dismissed.
            override fun onFailure(call: Call?, exception: IOException) {
                this@createFetchCallback.runOnUiThread {
                    AlertDialog
                            .Builder(this@createFetchCallback, R.style.MyWebViewDialogAlert)
                            .setMessage("Error: ${exception.message}")
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener { this@createFetchCallback.finish() }
                            .setCancelable(false)
                            .show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The last content-type header decides whenever it is present, even when it is not
                // a PDF; only without that header does the body's media subtype count, and with
                // neither the page is treated as non-PDF.
                val isPDF = response.headers("content-type").lastOrNull()?.contains("application/pdf", ignoreCase = true)
                        ?: response.body()?.contentType()?.subtype()?.contains("pdf", ignoreCase = true)
                        ?: false

                // The body is never read: the WebView loads the page itself from the response's
                // request url, which reflects any redirects the client followed.
                call.cancel()

                // PDFs are shown through the Google Docs viewer
                this@createFetchCallback.runOnUiThread {
                    // For PDFs the built url, encoded, is passed to the viewer rather than the
                    // redirected one.
                    webView.loadUrl(if (isPDF) "https://drive.google.com/viewerng/viewer?embedded=true&url=${Uri.encode(webUrl)}" else response.request()?.url()?.toString())
                }
            }
        }
