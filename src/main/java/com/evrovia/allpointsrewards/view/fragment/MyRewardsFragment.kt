/*
 * Shows the rewards for a given login id in a swipe-to-refresh list, requested with the device
 * location when one is available. onViewCreated finds the views and creates the Retrofit
 * RewardsService; onStart clears the list and calls loadRewards, and onStop disposes the running
 * subscription. loadRewards asks the host activity's location requester for a result, maps it
 * through LocationRewardsMapper into the rewards request, toggles the refresh indicator around it,
 * and hands the outcome to RewardsResultConsumer or RewardsErrorConsumer. Those nested classes
 * keep a fragment reference and write directly to its recyclerView and errorTextView.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.bindFirstTwo
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.MyRewardResponse
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.riiser.R
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class MyRewardsFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView
    private lateinit var rewardsService: RewardsService
    /**
     * Holds the current load's subscription; onStart sets it, each swipe refresh disposes and
     * replaces it, and onStop disposes it.
     */
    private lateinit var onStartDisposable: Disposable
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.myreward_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)
        rewardsService = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(RewardsService::class.java)
        swipeRefreshLayout.setOnRefreshListener {
            // Disposing the previous load first keeps two requests from racing to replace the
            // adapter.
            onStartDisposable.dispose()
            onStartDisposable = loadRewards()
        }
        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar))
        }
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()

        errorTextView.visibility = View.GONE
        // Each visible period starts with an empty list so rows from an earlier load are not shown
        // while the new request runs.
        recyclerView.adapter = RowAdapter(emptyList())

        onStartDisposable = loadRewards()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    private fun loadRewards(): Disposable {
        val activity = requireActivity()
        // Both keys are put by newInstance; a fragment built without arguments fails here with a
        // NullPointerException.
        val loginId = arguments!!.getString("LOGIN_ID")
        val programRetailerId = arguments!!.getString("PROGRAM_RETAILER_ID")

        // The host activity must implement ActivityLocationSource or this cast throws; the
        // location result is flat-mapped into the rewards request, and the two lambdas set and
        // clear the refresh spinner.
        return (activity as ActivityLocationSource).requester.getLocationResult()
                .flatMap(LocationRewardsMapper(
                        activity = activity,
                        loginId = loginId,
                        programRetailerId = programRetailerId,
                        fragment = this))
                .compose(maybeWithCallbacks<MyRewardResponse>(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }))
                .subscribe(RewardsResultConsumer( activity, programRetailerId, this),
                        RewardsErrorConsumer(activity, this))
    }

    private companion object {
        /**
         * Turns the optional location into the rewards request, reading rewardsService from the
         * fragment at call time rather than capturing it.
         */
        class LocationRewardsMapper(
                private val activity: FragmentActivity,
                private val loginId: String,
                private val programRetailerId: String,
                private val fragment: MyRewardsFragment)
            : Function<Option<Location>, Maybe<MyRewardResponse>> {

            override fun apply(location: Option<Location>): Maybe<MyRewardResponse> {
                return fetchRewards(location)
            }

            /**
             * A None location becomes null, so the request goes out without coordinates instead of
             * failing; toMaybe adapts the Single so it fits the Maybe chain from the location
             * requester.
             */
            private fun fetchRewards(location: Option<Location>) =
                    requestRewards(
                            activity = activity,
                            rewardsService = fragment.rewardsService,
                            loginId = loginId,
                            location = location.getOrNull(),
                            programRetailerId = programRetailerId)
                            .toMaybe()
        }

        class RewardsResultConsumer(
                private val activity: FragmentActivity,
                private val programRetailerId: String,
                private val fragment: MyRewardsFragment)
            : Consumer<MyRewardResponse> {
            override fun accept(response: MyRewardResponse) {
                showRewards(response)
            }

            private fun showRewards(response: MyRewardResponse) {
                // A null RewardItems array shows an empty list rather than failing.
                val list = response.RewardItems?.toList() ?: emptyList()
                val layoutManager = fragment.recyclerView.layoutManager
                // Layout manager state is saved before swapping the adapter and restored after, so
                // a refresh keeps the scroll position instead of jumping back to the top.
                val recyclerState = layoutManager?.onSaveInstanceState()
                // bindRow yields one MyRewardsAdapter row per RewardItem, each sharing this
                // activity and programRetailerId.
                val bindRow = bindFirstTwo(::MyRewardsAdapter, activity, programRetailerId)
                fragment.recyclerView.adapter = RowAdapter(list.map(bindRow))
                layoutManager?.onRestoreInstanceState(recyclerState)
                fragment.errorTextView.visibility = View.GONE
            }
        }

        class RewardsErrorConsumer(
                private val activity: FragmentActivity,
                private val fragment: MyRewardsFragment)
            : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                showError(t)
            }

            private fun showError(e: Throwable) {
                // Service error messages are shown in place; any other error goes to the shared handler
                val unhandledError: Option<Throwable> = Some(e).getOrNull()?.let {
                    if (it is OniServiceErrorMessage) {
                        fragment.errorTextView.text = it.message
                        fragment.errorTextView.visibility = View.VISIBLE
                        // Clearing the adapter leaves only the error text visible, not rows from
                        // an earlier load.
                        fragment.recyclerView.adapter = RowAdapter(emptyList())
                        None
                    } else {
                        Some(it)
                    }
                } ?: None
                // The first callback receives a message from the shared handler and shows it the
                // same way as a service error; the second callback does nothing.
                val oniErrorHandler = activity.createCombinedErrorHandler(
                        { errorMessage, _ ->
                            fragment.errorTextView.text = errorMessage
                            fragment.errorTextView.visibility = View.VISIBLE
                            fragment.recyclerView.adapter = RowAdapter(emptyList())
                        }, { })
                // The shared handler runs only when the error was not already shown as a service
                // message above.
                unhandledError.getOrNull()?.let(oniErrorHandler) ?: None

            }
        }

    }
}
