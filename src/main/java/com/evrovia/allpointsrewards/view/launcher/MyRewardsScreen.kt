/*
 * Shows the rewards for the place named by the "placeId" extra, loading them on every start and on
 * pull-to-refresh. updateMyRewards picks a location, requests the reward list with it, shows the
 * refresh spinner during the call and sets a new adapter on success. Failures go to a combined
 * error handler whose finish block is finish(). onStartDisposable holds the one live request; it
 * is disposed on stop and before each refresh. Activity results and permission results are passed
 * on to the location mixin.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.toOption
import com.evrovia.allpointsrewards.model.GetRewardListByPlaceIdBody
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class MyRewardsScreen: AppCompatActivity(), ActivityLocationSource {
    private lateinit var rewardsService: RewardsService
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * lateinit, so onStart must assign it before onStop or a refresh disposes it; otherwise Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onStartDisposable: Disposable

    /**
     * Created in onCreate; updateMyRewards uses it whenever the intent carries no location.
     */
    override lateinit var locationMixin: LocationAccessRequester

    private val actionBarConfigurator = ToolbarMixin(this)

    /**
     * Returns null when the intent has no "location" extra, which sends updateMyRewards to the
     * location mixin instead.
     */
    private fun getIntentLocation(): Location? {
        val location = intent.getParcelableExtra<Location>("location")
        return location

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myrewards_rewardslist_screen)

        actionBarConfigurator.setupToolbar {
            setTitle(getString(R.string.rewards))
            setSubtitle(intent.getStringExtra("headerValue"))
            setDisplayHomeAsUpEnabled(true)
        }

        // Must be set before onStart, because updateMyRewards may call it there.
        locationMixin = LocationAccessRequester(this)

        rewardsService = AllPointRewardsApplication.getInstance().apiClient
                .retrofit
                .create(RewardsService::class.java)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // Disposes the running request before starting a new one, so an earlier response cannot
        // replace the list or the spinner state afterwards.
        swipeRefreshLayout.setOnRefreshListener {
            onStartDisposable.dispose()
            onStartDisposable = updateMyRewards()
        }
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.toolbar))

        val bundle = Bundle()
        bundle.putString("item_category", intent.getStringExtra("headerValue") + " Place's Rewards")
        val mFirebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
        mFirebaseAnalytics.logEvent("view_item_list", bundle)
    }

    override fun onStart() {
        super.onStart()
        // Subscribes again on each start, so the list is reloaded whenever the screen comes back
        // to the foreground.
        onStartDisposable = updateMyRewards()
    }

    override fun onStop() {
        super.onStop()

        // Disposing stops a pending request, so its callbacks do not touch the views or call
        // finish after the activity has stopped.
        onStartDisposable.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the location mixin sees the results of requests it started from this
        // activity.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Uses the location passed in the intent if present, otherwise asks the location mixin
    private fun updateMyRewards() = (getIntentLocation()?.let { io.reactivex.Maybe.just<Option<Location>>(Some(it)) }
            ?: locationMixin.getLocationResult())
            .flatMap(Function { location: Option<Location> ->
                val locationValue = location.getOrNull()
                // With None as the location, Latitude and Longitude are sent as null; with a fix
                // at 48.1, 11.5 they are sent as "48.1" and "11.5". If the location Maybe
                // completes empty, this mapper never runs, no request is made and no adapter is
                // set. OniErrorSingleMapper::apply resolves to its RewardListResponse overload.
                // toMaybe keeps the chain a Maybe, so the spinner callbacks wrap the location step
                // and the request step together.
                withConnectivity(rewardsService.getRewardListByPlaceId(GetRewardListByPlaceIdBody(
                                PlaceId = intent.getStringExtra("placeId"),
                                DeviceId = deviceIdOf(this),
                                LoginId = getLoggedInUserKey(),
                                Latitude = locationValue?.latitude?.toString(),
                                Longitude = locationValue?.longitude?.toString()
                        )))
                        .flatMap(OniErrorSingleMapper::apply)
                        .toMaybe()
            })
            .compose(maybeWithCallbacks<RewardListResponse>(
                    onSubscribed = { swipeRefreshLayout.setRefreshing(true) },
                    onFinish = { swipeRefreshLayout.setRefreshing(false) }))

            .subscribe(
                    Consumer { response: RewardListResponse ->
                        recyclerView.setAdapter(buildRewardSections(response, intent.getStringExtra("AppRetailerId")))
                    },
                    Consumer { error: Throwable ->
                        createCombinedErrorHandler(finishBlock = { finish() })(error)
                    }
            )

}
