/*
 * Shows the user's reward programs, fetched from the rewards service with the device location when
 * there is one, or sends the user elsewhere when there is one program or none. Each onStart
 * subscribes to a chain that gets the location and then sends a POST, and keeps its disposable in
 * onStartDisposable. onStop and pull-to-refresh dispose that subscription, and refresh then starts
 * a new one. Several programs fill the RecyclerView. One program or an added loyalty ID opens
 * RewardListActivity and finishes this screen, and any other response just finishes it. Drawer
 * navigation, toolbar menus and location permission callbacks go to helper objects created in
 * onCreate.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView

import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.functional.bindFirst
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.RewardRequest
import com.evrovia.allpointsrewards.model.RewardSummary
import com.evrovia.allpointsrewards.model.RewardSummaryResponse
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.poppedBackStackSafely
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.riiser.R

import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import okhttp3.MediaType
import okhttp3.RequestBody

class NewRewardActivity : MixpanelActivity(), ActivityLocationSource {

    private lateinit var navigationMixin: LauncherNavigation
    private lateinit var rewardIdToolbarMixin: RewardIdMenuHelper

    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    /**
     * Assigned in onCreate and exposed through requester, so the ActivityLocationSource contract
     * and the forwarded permission and activity results all use this one instance.
     */
    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    /**
     * Holds the program picked when the response contains exactly one, long enough to copy its
     * retailer id and name into the launch intent.
     */
    private var selectedSummary: RewardSummary? = null

    override val requester: LocationAccessRequester
        get() = locationMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.new_reward_activity)

        val activity = this@NewRewardActivity

        navigationMixin = LauncherNavigation(activity)

        navigationMixin.setup {
            it.setTitle(getString(R.string.rewards))
        }

        // Marks the rewards entry as the current screen in the drawer; the safe call skips this
        // when the menu has no such item.
        navigationMixin.navigationMenu.findItem(R.id.nav_rewards)?.isChecked = true

        rewardIdToolbarMixin = RewardIdMenuHelper()
        mobileIdToolbarMixin = MobileIdMenuHelper(activity)

        locationMixin = LocationAccessRequester(activity)

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {

            setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))

            // Pull-to-refresh cancels the running fetch before it starts a new one, so two
            // responses cannot race to set the adapter and visibility. This needs onStart to have
            // assigned onStartDisposable already.
            setOnRefreshListener(android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

                onStartDisposable.dispose()

                onStartDisposable = subscribeRewardSummary()

            })
        }

        recyclerView = findViewById(R.id.recycler_view)

        errorTextView = findViewById(R.id.error_text_view)

        recyclerView.addItemDecoration(
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        )
    }

    /**
     * If the location Maybe completes empty, flatMap never runs and no request is sent. If it
     * yields an Option with no location, the request goes out without latitude and longitude.
     */
    private fun fetchRewardSummary():
            Maybe<RewardSummaryResponse> =
        requester
            .getLocationResult()
            .flatMap(
                Function<Option<Location>, Maybe<RewardSummaryResponse>> {
                    // Posts the JSON-encoded RewardRequest, parses the response body with
                    // RewardSummaryParser, and checks the result for service errors with
                    // OniErrorSingleMapper and then OniErrorMaybeMapper.
                    postRequestSingle(
                        Uri.parse(AppConstants.baseUrl + "RewardsService.svc/GetRewardSummary"),
                        MediaType.parse("application/json; charset=utf-8")
                            .let { mediaType ->

                                toJson(
                                    RewardRequest().also { rewardRequest ->

                                        it.getOrNull()?.apply {

                                            rewardRequest.latitude = latitude.toString()

                                            rewardRequest.longitude = longitude.toString()
                                        }

                                        // Device id and login key are set whether or not a
                                        // location was found.
                                        rewardRequest.deviceId = deviceIdOf(this@NewRewardActivity)

                                        rewardRequest.loginId = getLoggedInUserKey()
                                    }
                                ).let { requestData ->

                                    RequestBody.create(mediaType, requestData)
                                }
                            }
                    ) .map(RewardSummaryParser)
                        .flatMap(OniErrorSingleMapper)
                        .toMaybe()
                }
            )
            .flatMap(OniErrorMaybeMapper)


    /**
     * Starts one fetch and renders its result. The caller owns the returned Disposable and must
     * dispose it before it subscribes again.
     */
    private fun subscribeRewardSummary(): Disposable {

        // Doing this to avoid showing old rewards if there the rewards are are being fetched

        recyclerView.setAdapter(RowAdapter(ArrayList()))

        // The two lambdas turn the swipe-refresh spinner on and off around the fetch.
        return fetchRewardSummary()
            .compose(
                maybeWithCallbacks(
                    {
                        swipeRefreshLayout.setRefreshing(true)
                    },
                    {
                        swipeRefreshLayout.setRefreshing(false)
                    }
                )
            )
            .subscribe(
                Consumer<RewardSummaryResponse> {

                    it.apply {

                        // Stores the loyalty flag in the default shared preferences, writing false
                        // when the response leaves it null; apply() writes in the background.
                        PreferenceManager.getDefaultSharedPreferences(this@NewRewardActivity)
                            .edit()
                            .putBoolean(
                                "isLoyaltyProgramPresent",
                                this.IsLoyaltyProgramPresent ?: false
                            )
                            .apply()
                    }

                    rewardIdToolbarMixin.updateVisibility(this)

                    // The order of the branches matters. Two or more programs show the list,
                    // exactly one opens that program, and zero or a null list falls through to the
                    // loyalty ID check. For example, an empty list with IsLoyaltyIDAdded true
                    // opens RewardListActivity with no retailer, while an empty list with it null
                    // or false just finishes.
                    if ((it.RewardSummary?.size ?: 0) > 1) {

                        // Analytics failures are caught and logged, so they cannot stop the list
                        // from being shown.
                        try {

                            val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics

                            firebaseAnalytics.logEvent(
                                "view_item_list",
                                Bundle().apply {

                                    putString("item_category", ScreenNames.rewardPrograms)
                                }
                            )

                        } catch (exception: Throwable) {

                            logException(exception)
                        }

                        (it.RewardSummary?.toList()?.map(bindFirst(RewardItemConstructor, this@NewRewardActivity)) ?: listOf())
                            .apply {
                                // Each summary becomes a RewardProgramAdapter row built by
                                // RewardItemConstructor with this activity; a null list gives an
                                // empty adapter.
                                recyclerView.setAdapter(RowAdapter(this))
                            }

                        errorTextView.visibility = GONE

                        recyclerView.visibility = VISIBLE

                    } else if (it.RewardSummary?.size == 1) {

                        // A single program opens its reward list directly
                        errorTextView.visibility = GONE

                        recyclerView.visibility = GONE

                        selectedSummary = it.RewardSummary[0]
                        // Passes the retailer id and name with singleProgram set to true. The
                        // finish() that follows takes this screen off the back stack, so pressing
                        // back does not return to it.
                        startActivity(
                            Intent(this@NewRewardActivity, RewardListActivity::class.java)
                                .putExtra("RetailerId", selectedSummary?.retailerId)
                                .putExtra("RewardName", selectedSummary?.retailerName)
                                .putExtra("singleProgram", true)
                        )
                        finish()

                    } else if (it.IsLoyaltyIDAdded ?: false) {
                        errorTextView.visibility = GONE
                        recyclerView.visibility = GONE
                        // Opened with no retailer extras and no transition animation, and then
                        // this screen finishes.
                        startActivity(
                            Intent(this@NewRewardActivity, RewardListActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                .putExtra("singleProgram", true)
                        )
                        finish()

                    } else {
                        // With no programs and no loyalty ID, the screen closes without showing
                        // anything.
                        finish()
                    }
                },
                Consumer<Throwable> {

                    // On failure the list is hidden. A service error with a non-blank message is
                    // shown inline. Any other error gets a dialog that cannot be cancelled, and
                    // dismissing it closes the screen.
                    recyclerView.visibility = GONE

                    errorTextView.visibility = VISIBLE

                    when {

                        it is OniServiceErrorMessage && !it.message.isNullOrBlank() -> {

                            errorTextView.setText(it.message)
                        }

                        else -> {

                            AlertDialog.Builder(this@NewRewardActivity)
                                .setMessage(getString(R.string.something_went_wrong_message))
                                .setPositiveButton(getString(R.string.ok), null)
                                .setCancelable(false)
                                .setOnDismissListener(DialogInterface.OnDismissListener {
                                    finish()
                                })
                                .show()
                        }
                    }
                }
            )
    }

    /**
     * Set in onStart and by pull-to-refresh, and disposed in onStop and before each refresh. Being
     * lateinit, it must not be read before the first onStart.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onStart() {
        super.onStart()

        navigationMixin.refreshSidebar()

        rewardIdToolbarMixin.onActivityReady(this@NewRewardActivity)

        // Fetching in onStart rather than onCreate reloads the programs each time the screen
        // becomes visible again.
        onStartDisposable = subscribeRewardSummary()

        FeedbackHelper.showFeedbackDialogIfNeeded(this@NewRewardActivity)
    }

    override fun onStop() {
        super.onStop()

        navigationMixin.onStop()

        // Disposing here stops callbacks from updating views or starting activities while the
        // activity is stopped.
        onStartDisposable.dispose()
    }

    override fun onBackPressed() {

        // Back is handled in order of priority. While the mobile id is shown nothing more happens
        // here; otherwise an open drawer is closed, or failing that a fragment is popped. Only
        // when none of these apply does the activity finish, with no exit animation.
        if (!mobileIdToolbarMixin.isMobileIdShown(this)) {

            if (!navigationMixin.closeDrawerIfOpen()) {

                if (!supportFragmentManager.poppedBackStackSafely) {

                    finish()

                    overridePendingTransition(0, 0)
                }
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        navigationMixin.syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        navigationMixin.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()

        // Paired with onPause, so the mobile id preference listener is registered only while the
        // activity is in the foreground.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()

        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Both helpers add their items, and returning true makes the menu display.
        rewardIdToolbarMixin.createMenu(this, menu)

        mobileIdToolbarMixin.inflateMenu(menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The mobile id helper gets the first claim on the item. Otherwise the reward id helper,
        // the drawer toggle and the base class are tried in that order, stopping at the first that
        // handles it.
        if (!mobileIdToolbarMixin.onMenuItemSelected(item)) {

            return rewardIdToolbarMixin.handleMenuItem(this, item) || navigationMixin.onToggleItemSelected(item) || super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded to the location requester, the same object whose getLocationResult feeds
        // fetchRewardSummary.
        requester.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Permission answers are forwarded to the location requester in the same way as activity
        // results.
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
