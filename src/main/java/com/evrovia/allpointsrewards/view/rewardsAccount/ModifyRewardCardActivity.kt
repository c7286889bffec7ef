/*
 * Shows one reward card passed in through the launching Intent and lets the user remove it.
 * onCreate sets up the toolbar, the location requester and a Retrofit CardsService, then fills the
 * description, image, barcode number, optional link and a status row whose color, label and icon
 * come from CardStatus. Removal goes through a confirmation dialog, gets a device identifier from
 * askLocation, calls deleteCard with the stored credentials, and finishes with RESULT_OK on
 * success. Activity and permission results are passed on to the location requester.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.askLocation
import com.evrovia.allpointsrewards.di.buildAuthHeader
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class ModifyRewardCardActivity : AppCompatActivity(),
    ActivityLocationSource {
    /**
     * Required by ActivityLocationSource and assigned in onCreate; the remove action calls
     * askLocation on it, so it must be set before any menu item can be chosen.
     */
    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var toolbarMixin: ToolbarMixin
    /**
     * Nullable, so the delete chain falls back to Single.error instead of throwing when it was
     * never created.
     */
    private var cardsService: CardsService? = null
    /**
     * Assigned only when the intent carries the CARD_DATA extra, yet the remove action reads it,
     * so the activity expects to be started with that extra.
     */
    private lateinit var cardData: CardData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_reward_card)
        toolbarMixin = ToolbarMixin(this).apply {
            setupToolbar {
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }
        // Routing the toolbar arrow through onBackPressed means the up button also reports
        // RESULT_OK.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        this.locationMixin = LocationAccessRequester(this)

        val apiClient = (application as AllPointRewardsApplication).apiClient
        cardsService = apiClient.retrofit.create(CardsService::class.java)

        // Without the extra, none of the views below are filled and the layout defaults stay.
        intent.getParcelableExtra<CardData>(CARD_DATA_INTENT_EXTRA)?.let {
            cardData = it

            findViewById<TextView>(R.id.description).text = cardData.description

            // A null or blank mediaUrl skips the image load, so the ImageView keeps its layout
            // default; otherwise withHttpScheme is applied before Picasso loads the URL.
            if (cardData.mediaUrl?.isNotBlank() == true) {
                Picasso.get()
                    .load(withHttpScheme(cardData.mediaUrl))
                    .into(findViewById<ImageView>(R.id.rewardCardImage))
            }

            findViewById<TextView>(R.id.barcodeNumber).text = cardData.number

            // A null link or a blank URL hides the link, not the status. Otherwise the label is shown as
            // given, even when it is null.
            if (cardData.link?.url.isNullOrBlank()) {
                findViewById<LinearLayout>(R.id.link).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.linkLabel).text = cardData.link?.label
                findViewById<LinearLayout>(R.id.link).setOnClickListener {
                    cardData.link?.url?.let { url ->
                        WebViewActivity.start(this, url)
                    }
                }
            }

            // When findByName gives null for the status type, the whole block is skipped: the
            // status label, icon and info text stay as in the layout. The explicit type arguments
            // make the lambda return Unit.
            CardStatus.findByName(cardData.status?.type)?.let<CardStatus, Unit> { status ->
                val color = ContextCompat.getColor(this, status.colorRes)
                findViewById<TextView>(R.id.linkStatus)?.setTextColor(color)
                findViewById<TextView>(R.id.linkStatus)?.text = getString(status.labelRes)

                // mutate gives the wrapped drawable its own state, so the tint does not spread to
                // other places that use the same icon resource.
                ContextCompat.getDrawable(this, status.iconRes)?.run {
                    val wrapped = DrawableCompat.wrap(this)
                    DrawableCompat.setTint(wrapped.mutate(), color)
                    findViewById<ImageView>(R.id.statusIcon).setImageDrawable(wrapped)
                }

                // The info text is shown only when the status has text, and it becomes clickable
                // only when the status also has a URL. It uses the same color as the status label.
                cardData.status?.text?.let { statusText ->
                    findViewById<TextView>(R.id.info).setTextColor(color)
                    findViewById<TextView>(R.id.info).text = statusText

                    cardData.status?.url?.let {
                        findViewById<TextView>(R.id.info)?.isClickable = true
                        findViewById<TextView>(R.id.info)
                            .setOnClickListener(OnInfoClickListener(it, color, this))
                    }
                }
            }
        }
    }

    /**
     * The caller gets RESULT_OK on every back press, whether or not the card was removed.
     */
    override fun onBackPressed() {
        setResult(AppCompatActivity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.modify_reward_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.remove_card -> {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.remove_card_title))
                    .setMessage(R.string.remove_card_message)
                    .setPositiveButton(getString(R.string.remove)) { _, _ ->
                        val userKey = AppPreferences.getUserKey(this)
                        val emailId = AppPreferences.getEmailId(this)
                        val password = AppPreferences.getPassword(this)
                        var progressDialog: ProgressDialog? = null
                        // askLocation is turned into a Single whose value is passed to deleteCard
                        // as the device identifier. The request is wrapped by withConnectivity.
                        // wrapSingleWithCallbacks shows a "Deleting..." progress dialog at the
                        // start and dismisses it at the end, except while the activity is
                        // finishing. Results are observed on the main thread because the handlers
                        // touch views and dialogs.
                        locationMixin.askLocation()
                            .toSingle()
                            .flatMap { deviceGuid ->
                                withConnectivity(
                                    cardsService
                                        ?.deleteCard(
                                            buildAuthHeader(emailId, password),
                                            userKey,
                                            deviceGuid,
                                            cardData.rawNumber,
                                            cardData.cardType
                                        )
                                        ?: Single.error(Exception("cardsService is null"))
                                )
                            }
                            .compose(wrapSingleWithCallbacks<String>(
                                { progressDialog = ProgressDialog.show(this, "", "Deleting...", true) },
                                { if (!isFinishing) progressDialog?.dismiss() })
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    // On success the activity closes with RESULT_OK, so the caller
                                    // can refresh its card list.
                                    Toast.makeText(this, getString(R.string.removed), Toast.LENGTH_LONG).show()
                                    setResult(AppCompatActivity.RESULT_OK)
                                    finish()
                                },
                                { error ->
                                    val errorOption: Option<Throwable> = Some(error)
                                    // An empty finishBlock keeps the activity open after an error,
                                    // so the user can try again. The value returned by the handler
                                    // is not used.
                                    val handleError = createCombinedErrorHandler(finishBlock = { })
                                    errorOption.getOrNull()?.let(handleError) ?: None
                                }
                            )
                    }
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show()
            }
        }
        // The superclass result is returned even after remove_card has been handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The superclass runs first, then the location requester gets the same result.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Holds the URL, color and activity. onClick opens the status URL in WebViewActivity with no
     * title and a close icon as its navigation button.
     */
    private class OnInfoClickListener(
        private val url: String,
        private val color: Int,
        private val activity: ModifyRewardCardActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            WebViewActivity.start(activity, url, title = null, navigationResourceDrawable = R.drawable.ic_close_white_24dp)
        }
    }

    companion object {
        private const val CARD_DATA_INTENT_EXTRA = "CARD_DATA"
        /**
         * The value is the companion object's hashCode taken modulo 65535, so it lies strictly
         * between -65535 and 65535 and may be negative. For example, a hashCode of 70000 gives
         * 4465, and -70000 gives -4465.
         */
        val requestCode = hashCode() % 65535
    }
}
