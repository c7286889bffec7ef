/*
 * Shows a location-based reward list in a swipe-to-refresh RecyclerView. Each request gets the
 * location from the hosting activity, posts a JSON reward request, parses and error-maps the
 * reply, then fills the adapter or shows an error. onStart starts that request, onStop disposes
 * it, and a swipe disposes it and starts a new one. All three share the single onStartDisposable
 * field.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardRequest
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.buildRewardSections
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.riiser.R

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import okhttp3.MediaType
import okhttp3.RequestBody

class RewardListFragment: Fragment() {

    private lateinit var swipeRefresh : SwipeRefreshLayout
    private lateinit var recyclerView : RecyclerView
    private lateinit var errorTextView : TextView

    /**
     * Assigned in onStart and replaced on each swipe; being lateinit, reading it before the first
     * assignment throws.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.allreward_fragment, container, false)
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)
        swipeRefresh.setOnRefreshListener {
            // Disposing first keeps an older request from writing into the views or the spinner
            // after the new one starts.
            onStartDisposable.dispose()
            onStartDisposable = buildRewardSubscription()
        }

        context?.let {
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar))
        }

        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = buildRewardSubscription()
    }

    override fun onStop() {
        super.onStop()
        // Disposing here stops callbacks from touching the views while stopped; the next onStart
        // issues a fresh request.
        onStartDisposable.dispose()
    }

    private fun buildRewardSubscription(): Disposable {

        // Captured once so both callbacks use the same activity; requireActivity throws if the
        // fragment is detached.
        val activity = requireActivity()
        // One lambda shows the refresh spinner and the other hides it, both handed to
        // maybeWithCallbacks.
        return loadRewardList(activity)
                .compose(maybeWithCallbacks<RewardListResponse>(
                        {swipeRefresh.isRefreshing = true},
                        {swipeRefresh.isRefreshing = false}
                ))
                .subscribe(
                        {response ->

                            errorTextView.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            // The adapter is rebuilt from the whole response; the retailer id is
                            // null when the argument is absent.
                            recyclerView.adapter = activity.buildRewardSections(response, arguments?.getString("AppRetailerId"))

                        },
                        {error ->
                            // Service error messages are shown in place of the list; other errors go to the dialog
                            Some(error).flatMap {
                                // Returning None ends the chain here, so only non-service errors
                                // reach createCombinedErrorHandler, whose finish block is a no-op.
                                val result = if (it is OniServiceErrorMessage) {
                                    errorTextView.visibility = View.VISIBLE
                                    recyclerView.visibility = View.GONE
                                    errorTextView.text = it.message
                                    None
                                } else {
                                    Some(it)
                                }
                                result
                            }
                                    .flatMap(activity.createCombinedErrorHandler(
                                            finishBlock = AllRewardFragmentDownloadListViewAction
                                    ))
                        }
                )
    }

    private fun loadRewardList(activity: Activity?): Maybe<RewardListResponse> {

        // The cast throws if the host activity does not implement ActivityLocationSource; if the
        // location Maybe completes empty, no request is posted.
        return  (activity as ActivityLocationSource).requester.getLocation().flatMap {
            postRewardRequest(it)
                    .toMaybe()
        }
    }

    private fun postRewardRequest(location: Location): Single<RewardListResponse> {

        // The path is concatenated onto baseUrl with no separator inserted.
        val uri = Uri.parse( AppConstants.baseUrl + "RewardsService.svc/GetTypeWiseRewardList")
        val mediaType =  MediaType.parse("application/json; charset=utf-8")
        val requestObject = RewardRequest().apply {
            // Coordinates go out as Double.toString strings, e.g. 43.65 becomes "43.65".
            latitude =location.latitude.toString()
            longitude =location.longitude.toString()
            deviceId = deviceIdOf(requireContext())
            loginId = AllPointRewardsApplication.deviceIdentifier
            infoId = "4"
            // Reads the same "AppRetailerId" argument that RewardListFragmentFactory sets.
            appRetailerId = nullIfBlank(arguments?.getString("AppRetailerId"))
            brandedApp_Id = AppConstants.fallbackUrl
        }
        // The request object is serialized to JSON and sent with a UTF-8 JSON media type.
        val requestBody = RequestBody.create(mediaType, toJson(requestObject))
        // The response string is parsed by RewardListResponseParser, then RewardListErrorMapper's
        // Single decides what reaches the subscriber.
        return postRequestSingle(uri, requestBody)
                .map(RewardListResponseParser)
                .flatMap(RewardListErrorMapper)

    }

}
