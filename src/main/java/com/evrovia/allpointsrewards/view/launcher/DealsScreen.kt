/*
 * Shows one category's deals in a pull-to-refresh list. On every start and every swipe it asks the
 * location requester for a location and passes it to fetchDealsByCategory with the Retrofit
 * DealsService. It then unwraps the deal list and installs a fresh RowAdapter. One Disposable
 * field tracks the running load, so a refresh or a stop cancels it. The mobile-ID helper owns the
 * menu and its preference listener between resume and pause, and activity and permission results
 * go to the location requester.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Maybe
import kotlinx.android.synthetic.main.deals_screen_activity.*
import retrofit2.Retrofit

class DealsScreen : AppCompatActivity(), ActivityLocationSource {
    /**
     * Required by ActivityLocationSource; it is set in onCreate, before onStart first calls
     * refreshDealsScreen.
     */
    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var toolbarMixin: ToolbarMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    /**
     * Stays null until the first refresh, which is why every use goes through the safe call.
     */
    private var disposable: Disposable? = null

    private lateinit var retrofit: Retrofit
    private lateinit var dealsService: DealsService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the synthetic views swipe_refresh_layout and
        // recycler_view are touched below.
        super.setContentView(R.layout.deals_screen_activity)

        toolbarMixin = ToolbarMixin(this)
        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        locationMixin = LocationAccessRequester(this)

        toolbarMixin.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.deals))
            // getStringExtra returns null when the launching intent has no "categoryName" extra,
            // so the subtitle is then cleared.
            setSubtitle(intent.getStringExtra("categoryName"))
        }
        retrofit = AllPointRewardsApplication.getInstance().apiClient.retrofit

        dealsService = retrofit.create(DealsService::class.java)
        swipe_refresh_layout.setOnRefreshListener { refreshDealsScreen() }
        swipe_refresh_layout.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.toolbar))
        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()
        refreshDealsScreen()
    }

    override fun onStop() {
        // Cancels an unfinished load so its callbacks cannot touch the views after the screen has
        // stopped.
        disposable?.dispose()
        super.onStop()
    }

    private fun refreshDealsScreen() {
        // Drops the previous load first, so a swipe during the onStart load leaves only one
        // request delivering results.
        disposable?.dispose()

        disposable = locationMixin.getLocation()
            .flatMap(Function { location: Location ->
                fetchDealsByCategory(dealsService, location)
                    .toMaybe()
            })
            .flatMap(DealsListMapper)
            .compose(maybeWithCallbacks(
                { swipe_refresh_layout.isRefreshing = true },
                { swipe_refresh_layout.isRefreshing = false })
            )
            .subscribe(Consumer { dealDetailsResponseList: List<DealDetailsResponse> ->
                // Keep the scroll position while the adapter is replaced
                val layoutManager = recycler_view.layoutManager as LinearLayoutManager
                val listState = layoutManager.onSaveInstanceState()
                recycler_view.adapter = RowAdapter(
                    dealDetailsResponseList.filterNotNull().map { DealListAdapter(this, it) })
                layoutManager.onRestoreInstanceState(listState)
            }, Consumer { error: Throwable ->
                val errorOption: Option<Throwable> = Some(error)
                // The finish block does nothing, so showing the error leaves this screen open.
                val showError = createCombinedErrorHandler(finishBlock = {})
                // Some(error) always holds a value, so showError is called for every failure.
                errorOption.getOrNull()?.let { showError(it) } ?: None
            })
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so the listener is only active while the screen
        // is in the foreground.
        mobileIdToolbarMixin.registerPreferenceListener()

        FeedbackHelper.showFeedbackDialogIfNeeded(this)
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true makes the inflated mobile-ID menu visible.
        mobileIdToolbarMixin.inflateMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The helper gets the first chance; unhandled items fall back to the default handling.
        return mobileIdToolbarMixin.onMenuItemSelected(item) || super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is ignored while the mobile ID is shown or while a back stack entry was popped.
        if (!mobileIdToolbarMixin.isMobileIdShown(this) && !supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the location requester can pick up results of the screens it launched.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so a permission answer can let the location request continue.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Turns a response whose Deals list is null into an error, so the load ends in the error
     * Consumer instead of emitting an empty screen.
     */
    private object DealsListMapper : Function<DealsByCategoryResponse, Maybe<List<DealDetailsResponse>>> {
        override fun apply(dealsByCategory: DealsByCategoryResponse): Maybe<List<DealDetailsResponse>> =
            dealsByCategory.Deals?.let { Maybe.just(it) } ?: Maybe.error<List<DealDetailsResponse>>(Exception(""))
    }
}
