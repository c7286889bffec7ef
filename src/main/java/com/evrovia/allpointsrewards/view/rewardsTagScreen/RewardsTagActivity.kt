/*
 * Screen where a consumer views and edits their loyalty RF tag IDs. On creation it fetches the
 * consumer's details, splits the comma-separated tag list and hands it to RewardsTagFragment. The
 * fragment then calls back into onTagsSelected, which validates the IDs. submitTags then gets a
 * location, writes it with device and account data and the joined IDs onto the loaded details, and
 * sends them as an update. The details live in consumerDetail, and one disposable field tracks
 * whichever request is running so onDestroy can cancel it. After a confirmed update the activity
 * starts the intent passed in its extras, if any, and closes.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.ConsumerDetailResponse
import com.evrovia.allpointsrewards.model.ConsumerRequest
import com.evrovia.allpointsrewards.model.ConsumerService
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.registrationScreen.util.allConsumerIdsValid
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Retrofit
import javax.inject.Inject

class RewardsTagActivity : AppCompatActivity(), ActivityLocationSource {
    @Inject
    lateinit var retrofit: Retrofit

    /**
     * Completing a location request depends on the activity and permission results forwarded to it
     * below.
     */
    override lateinit var locationMixin: LocationAccessRequester

    private var disposable: Disposable? = null
    /**
     * Set as a side effect inside the load mapping, and null until that load succeeds. Tag
     * submission does nothing while it is null.
     */
    private var consumerDetail: ConsumerDetailResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewards_tag)

        locationMixin = LocationAccessRequester(this)

        AllPointRewardsApplication.getInstance()
            .apiClient
            .inject(this)

        val intent = intent
        val showSkip = intent.extras.getBoolean(EXTRAS_SHOW_SKIP)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        toolbar?.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp))
        setSupportActionBar(toolbar)

        // When the skip option is requested, the up arrow is hidden.
        if(showSkip) supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // The title is set on subscription, and the fragment is only added once the tag list
        // arrives on the main thread.
        disposable = loadConsumerDetails()
            .doOnSubscribe { toolbar?.title = getString(R.string.rewards_tag) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rfIds ->
                supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.fragmentContainer, RewardsTagFragment.newInstance(showSkip, rfIds))
                    .commit()
            }, { throwable ->
                val showError = createCombinedErrorHandler { finish() }
                // A load error goes to the combined error handler, with finish() as its callback,
                // since the screen has nothing to show without the tags.
                Some(throwable).getOrNull()?.let(showError) ?: None
            })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            android.R.id.home -> {
                // Up behaves like back rather than navigating to a parent activity.
                super.onBackPressed()
                true
            } else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancels a load or submission still in flight, so its callbacks do not run against a
        // destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    fun onTagsSelected(rfIds: List<String>) {
        // Blank entries are dropped before validation, e.g. ["A1", "", "B2"] is checked as ["A1",
        // "B2"].
        val validIds = rfIds.filter { it.isNotBlank() }

        if(!allConsumerIdsValid(validIds)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.reward_id_not_available))
                .setPositiveButton(getString(R.string.ok), null)
                .show()

            return
        }

        // The unfiltered list is passed on, because submitTags drops blanks itself when joining.
        if(consumerDetail != null) submitTags(rfIds)
    }

    /**
     * Maps the details into the tag list, e.g. LoyaltyRFId "A1,,B2" splits to ["A1", "", "B2"] and
     * filters to ["A1", "B2"]. Spaces inside entries are not trimmed, and a null LoyaltyRFId gives
     * an empty list.
     */
    private fun loadConsumerDetails(): Single<ArrayList<String>> {
        val requestBody = ConsumerRequestFactory.createRetailerRequest(this, getRetailerName())
        val apiService: ConsumerService = retrofit.create(ConsumerService::class.java)

        return withConnectivity(apiService.getConsumerDetails(requestBody))
            .map { loadedDetails ->
                consumerDetail = loadedDetails

                val rfIds = loadedDetails
                    .LoyaltyRFId
                    ?.split(",")
                    ?.filter { it.isNotBlank() } ?: emptyList()

                ArrayList(rfIds)
            }
    }

    private fun submitTags(rfIds: List<String>) {
        var alertDialog: ProgressDialog? = null

        // Disposing the previous subscription first means only the latest request is tracked, so a
        // second submit cancels the first.
        disposable?.dispose()
        disposable = locationMixin.getLocationResult()
            .flatMap { loc ->
                val location = loc.getOrNull()
                val profile: ConsumerDetailResponse? = consumerDetail

                val apiService: ConsumerService = retrofit.create(ConsumerService::class.java)

                // The fields are written directly onto the cached details, so consumerDetail
                // itself is modified.
                with(profile) {
                    // If no location is available, toString on the null value writes the text
                    // "null" into both fields.
                    this?.latitude = location?.latitude.toString()
                    this?.longitude = location?.longitude.toString()

                    this?.deviceId = deviceIdOf(this@RewardsTagActivity)
                    this?.loginId = AllPointRewardsApplication.deviceIdentifier
                    this?.consumerId = AllPointRewardsApplication.accountToken
                    this?.authKey = "YOUR_AUTH_KEY"

                    // e.g. ["A1", "", "B2"] joins to "A1,B2".
                    this?.LoyaltyRFId = rfIds
                        .filter { it.isNotBlank() }
                        .joinToString(",")
                }

                // The cached details are cast to the request type and sent. The default request is
                // used only when no details are cached.
                val requestBody = profile as ConsumerRequest?
                    ?: ConsumerRequestFactory.createDefaultRequest(this@RewardsTagActivity)

                // Converted to a Maybe so that the flatMap result fits the maybeWithCallbacks
                // transformer.
                withConnectivity(apiService.updateConsumer(requestBody))
                    .toMaybe()
            }
            .compose(maybeWithCallbacks(
                onSubscribed = {
                    alertDialog = ProgressDialog.show(this, "",
                                                             getString(R.string.submitting_tags),
                                                             true)
                },
                onFinish = {
                    if (!isFinishing) {
                        // The progress dialog is only dismissed while the activity is not
                        // finishing.
                        alertDialog?.dismiss()
                    }
                }
            ))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val success = it.Success

                // Success is text, and only a value that toBoolean reads as true counts, e.g.
                // "true" or "TRUE". A null value or "yes" is treated as failure.
                if(success != null && success.toBoolean()) {
                    // Only pressing OK on this dialog moves on to the next screen.
                    AlertDialog.Builder(this@RewardsTagActivity)
                        .setMessage(getString(R.string.your_profile_has_been_updated))
                        .setPositiveButton(
                            getString(R.string.ok),
                            DialogInterface.OnClickListener { _, _ -> startNextActivity() })
                        .show()
                } else {
                    // The server's Message is shown when present, otherwise a generic error, and
                    // the screen stays open so the user can try again.
                    AlertDialog.Builder(this@RewardsTagActivity)
                        .setMessage(it.Message ?: getString(R.string.error))
                        .setPositiveButton(getString(R.string.ok), null)
                        .show()
                }
            }, {
                // Unlike errors during loading, submission errors leave the activity open.
                val showError = createCombinedErrorHandler {}
                Some(it).getOrNull()?.let(showError) ?: None
            })
    }

    /**
     * Starts the intent stored under EXTRA_INTENT only if it really is an Intent, then finishes in
     * every case, so with no follow-up intent the screen simply closes.
     */
    fun startNextActivity(view: View? = null) {
        intent.extras.get(Intent.EXTRA_INTENT)
            ?.let { it as? Intent }
            ?.also(::startActivity)

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        fun createIntent(context: Context,
                         nextIntent: Intent? = null,
                         showSkip: Boolean = false): Intent {
            // A null nextIntent is stored as a null extra, which startNextActivity treats as
            // having no next screen.
            return Intent(context, RewardsTagActivity::class.java)
                .putExtra(EXTRAS_SHOW_SKIP, showSkip)
                .putExtra(Intent.EXTRA_INTENT, nextIntent)
        }

        fun start(context: Context,
                  showSkip: Boolean = false,
                  nextIntent: Intent? = null) {
            context.startActivity(createIntent(context, nextIntent, showSkip))
        }

        private const val EXTRAS_SHOW_SKIP = "showSkip"
    }
}
