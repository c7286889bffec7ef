/*
 * Shows the user's reward cards as a list and loads them again each time the screen resumes.
 * onResume subscribes to loadCards and hides the list behind a progress bar until the load
 * finishes. It then builds the rows in this order: an optional mobile ID row, an info row, and one
 * RewardCardItem for each remaining card. onPause disposes the subscription, and activity and
 * permission results are passed on to the location requester that loadCards receives.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_rewards_account.*

class RewardsAccountActivity : AppCompatActivity(), ActivityLocationSource {
    // Created in onCreate, and it must be set before onResume and the result callbacks read it.
    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var toolbarMixin: ToolbarMixin

    // Holds the running card load between onResume and onPause, and is null while the screen is
    // paused.
    private var cardsSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rewards_account)

        toolbarMixin = ToolbarMixin(this).apply {
            setupToolbar {
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        locationMixin = LocationAccessRequester(this)

        // Logs the screen-view analytics event once per creation, not once per resume.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.rewardsAccount)
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onResume() {
        super.onResume()

        // Matches the card that is shown as the mobile ID entry instead of a regular reward card.
        val mobileIdFilter = { card: CardData? -> card?.cardType?.toUpperCase()?.equals("MOBILE_ID") ?: false }

        // The rows are set on the main thread because of observeOn. For example, cards [mobile_id,
        // A, B] give the rows MobileId, Info, A, B when mobile ID is enabled. When it is disabled
        // they give Info, A, B, because the filter still removes every mobile ID card. Only the
        // first match becomes a MobileIdItem.
        cardsSubscription = loadCards(locationMixin).compose(wrapSingleWithCallbacks(
                onSubscribed = {
                    progressBar?.visibility = View.VISIBLE
                    recyclerView?.alpha = 0f
                },
                onFinish = {
                    progressBar?.visibility = View.GONE
                    recyclerView?.animate()?.alpha(1f)?.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                }
        )).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { cardData ->
                    recyclerView.adapter = RowAdapter(listOf(
                            listOfNotNull(
                                    if (isMobileIdEnabled) cardData?.firstOrNull(mobileIdFilter)?.let { MobileIdItem(this, it) } else null,
                                    InfoItem(getString(R.string.loyalty_cards), String.format(getString(R.string.rewards_account_info), getString(R.string.app_name)))
                            ),
                            cardData.filterNot(mobileIdFilter).map { RewardCardItem(this, it) }
                    ).flatten())
                },
                { err ->
                    val error: Option<Throwable> = Some(err)
                    // The error handler receives finish() as its callback, so the error path can
                    // close this screen.
                    val showError = createCombinedErrorHandler { finish() }
                    error.getOrNull()?.let(showError) ?: None
                }
        )
    }

    override fun onPause() {
        // Disposing drops a load still in progress so that it cannot update views after the pause,
        // and the next onResume starts a new one.
        cardsSubscription?.dispose()
        cardsSubscription = null
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every activity result goes to the location requester, whatever its request code.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Permission results are passed on in the same way, unfiltered.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        fun startFrom(context: Context) {
            with(context) {
                startActivity(Intent(this, RewardsAccountActivity::class.java))
            }
        }
    }
}
