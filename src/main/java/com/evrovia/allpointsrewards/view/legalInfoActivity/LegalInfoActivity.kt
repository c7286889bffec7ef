/*
 * Shows a reward's more-info and fine-print text as HTML in a WebView. The text comes from the
 * rewards details service when the launching intent carries a usable rewards id. Otherwise it is
 * built from a DealDetailsResponse parcel in the intent. The companion builds the launching
 * intent, and onCreate injects Retrofit and picks the source. onCreate also keeps the request's
 * Disposable in rewardsSubscription, which onDestroy disposes. The toolbar's home button goes
 * back.
 */
package com.evrovia.allpointsrewards.view.legalInfoActivity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.RewardsDetailsService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import javax.inject.Inject

class LegalInfoActivity: AppCompatActivity() {

    /**
     * Filled by the application's apiClient.inject(this) in onCreate, which must come before
     * retrofit.create; reading this lateinit earlier throws.
     */
    @Inject
    lateinit var retrofit: Retrofit

    /**
     * Held so onDestroy can cancel a request that is still running. This keeps the success
     * callback from writing into the WebView of a destroyed activity.
     */
    private var rewardsSubscription: Disposable? = null

    companion object LegalInfoCompanion {
        fun start(context: Context, rewardDetailId: String) {
            val starter = LegalInfoActivity.createIntent(context, rewardDetailId)
            context.startActivity(starter)
        }

        /**
         * The id travels under the "rewards_id" extra, the same key onCreate reads back.
         */
        fun createIntent(context: Context, rewardsId: String): Intent {
            return Intent(context, LegalInfoActivity::class.java)
                    .putExtra("rewards_id", rewardsId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_legal_info)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "ClaimDetails"
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)

        setSupportActionBar(toolbar)

        (application as AllPointRewardsApplication).apiClient.inject(this)

        val rewardsDetailsService = retrofit.create(RewardsDetailsService::class.java)
        // The id is normalised through a number, so "123.0" becomes 123.0, then 123, then "123". A
        // missing or non-numeric extra such as "abc" gives null, which skips the request and leads
        // to the fallback below.
        val rewardsId = intent.getStringExtra("rewards_id")?.toDoubleOrNull()?.toInt()?.toString()

        // Both callbacks run on the main thread because of observeOn, which the success path needs
        // since it touches the WebView.
        val subscription = rewardsId?.let { id ->
            rewardsDetailsService?.getRewardsDetails(id)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ details ->
                findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, """<html>
                                    |<head><title></title></head>
                                    |<body style="padding: 16px;">
                                    |<b><font color="#18c1e7">${getString(R.string.more_info)}</font></b>
                                    |<br>${details.moreInfo}<br>
                                    |<b><font color="#18c1e7">${getString(R.string.fine_print)}</font></b>
                                    |<br>${details.finePrint}
                                    |</body>
                                    |</html>""".trimMargin(),
                    "text/html", null, null)
            }
                ,{ e ->
                    val errorOption = Some(e)
                    // The combined handler is given finish() as its finish block, so it has a way
                    // to close this screen when the request fails.
                    val errorHandler = createCombinedErrorHandler(finishBlock = { finish() })
                    errorOption.getOrNull()?.let { errorHandler(it) } ?: None
                })
        }

        rewardsSubscription = subscription

        // Without a rewards id (or a request), fall back to the deal details passed in the intent
        if (subscription == null) {

            // This is read only when no request was started; if the extra is absent, nothing is
            // loaded.
            val response = intent.getParcelableExtra<DealDetailsResponse>("deal_details_data")

            if (response != null) {
                val htmlStyle = getString(R.string.HTMLStyle)
                // More info wins: when it is non-blank, only it is shown, prefixed by the
                // HTMLStyle string and a newline if that string is non-empty. Fine print is used
                // only when more info is blank, and it appears under its own header. When both are
                // blank or null, htmlString is null.
                val htmlString: String? = response.moreInfo?.nullIfBlank()?.let {
                    "${if (htmlStyle.isNotEmpty()) "$htmlStyle\n" else ""}${Uri.encode(it)}"
                } ?: (response.finePrint?.nullIfBlank()?.let {
                    """$htmlStyle
                           ${Uri.encode(response.moreInfo.orEmpty())}
                           <b><u><font color="#800000">${getString(R.string.fine_print)}</font></u></b>
                           ${Uri.encode(it)}""".trimIndent()
                })

                // Every '#' becomes %23 because loadData treats the text as URL data, where a bare
                // '#' would start a fragment and cut off the rest. This includes the '#' in colour
                // values such as the header's.
                findViewById<WebView>(R.id.webview).loadData(htmlString?.replace("#", "%23"), "text/html", "utf-8")
            }
        }
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy drops any pending result; the field is null when the
        // fallback path was used.
        rewardsSubscription?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            // Returning true marks the toolbar's back arrow as handled after performing a normal
            // back navigation.
            android.R.id.home -> {
                super.onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
