/*
 * Shows the deals for one place, with the place id, header text and an optional location taken
 * from the launching intent. onCreate builds the toolbar, location requester, Retrofit deals
 * service, list and progress bar, and logs an analytics event. Each onStart calls loadDeals, whose
 * subscription onStop disposes, so the list reloads every time the screen becomes visible again.
 * Permission and activity results are passed to the location requester, which loadDeals may wait
 * on.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByPlaceIdBody
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

class PlacesDealScreen: AppCompatActivity(), ActivityLocationSource {

    private lateinit var dealsService: DealsService
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    /**
     * Required by ActivityLocationSource; it is assigned in onCreate, before onStart reads it in
     * loadDeals.
     */
    override lateinit var locationMixin: LocationAccessRequester
    /**
     * Replaced on every onStart and disposed in onStop, so at most one load runs while the screen
     * is visible.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var actionBarMixin: ToolbarMixin

    /**
     * The !! throws if the intent has no "placeId"; loadDeals calls this only inside its flatMap,
     * after a location has been emitted.
     */
    private fun extractPlaceId(): String {
        return intent.getStringExtra("placeId")!!
    }

    private fun getLocationExtra(): Location? {
        return intent.getParcelableExtra("location")
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.deals_screen)

        actionBarMixin = ToolbarMixin(this)
        actionBarMixin.setupToolbar {
            setTitle(getString(R.string.deals))
            setSubtitle(intent.getStringExtra("headerValue")!!)
            setDisplayHomeAsUpEnabled(true)
        }

        // Created here because loadDeals in onStart may call it when the intent carries no
        // location.
        locationMixin = LocationAccessRequester(this)

        val app = AllPointRewardsApplication.getInstance()
        dealsService = app.apiClient.retrofit.create(DealsService::class.java)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        progressBar = findViewById(R.id.progress_bar)

        val bundle = Bundle()
        // For example, a header of "Cafe" logs the category "Cafe Place's Deals".
        bundle.putString("item_category", intent.getStringExtra("headerValue") + " Place's Deals")
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("view_item_list", bundle)
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = loadDeals()
    }

    override fun onStop() {
        super.onStop()
        // Disposing cancels a pending location or network call, so no callback changes the views
        // after the screen stops.
        onStartDisposable.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the location requester can finish any request it started.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun loadDeals(): Disposable {
        // Use the location passed with the intent, otherwise ask the location mixin for one
        val maybeLoc = getLocationExtra()?.let { maybeLoc ->
            Maybe.just(Some(maybeLoc))
        } ?: locationMixin.getLocationResult()

        // If the location Maybe completes empty, no request is sent and no list is set. With Some
        // but no coordinates, both values become the text "null". The callbacks hide the list and
        // show the spinner while loading, then reverse this. A null Deals field gives an empty
        // list, null deals are dropped, and each remaining deal becomes one DealListAdapter row.
        // Any error goes to the combined handler, whose finish block closes this screen.
        return maybeLoc.flatMap { location ->
            withConnectivity(dealsService.getDealsByPlaceId(GetDealsByPlaceIdBody(extractPlaceId(), deviceIdOf(this),
                getLoggedInUserKey(), location?.getOrNull()?.latitude.toString(),
                location?.getOrNull()?.longitude.toString())))
                    .flatMap { it.getOniErrorSingle() }
                    .toMaybe()
        }.compose(maybeWithCallbacks(onSubscribed = {
            recyclerView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }, onFinish = {
            recyclerView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        })).subscribe(
                { dealsResponse ->
                    recyclerView.adapter = RowAdapter(
                            dealsResponse.Deals
                                    ?.filterNotNull()
                                    .orEmpty()
                                    .map { deal ->
                                         DealListAdapter(this, deal)
                                    }
                    )
                },
                { error ->
                   createCombinedErrorHandler(finishBlock = {
                       finish()
                   })(error)
                }
        )
    }
}
