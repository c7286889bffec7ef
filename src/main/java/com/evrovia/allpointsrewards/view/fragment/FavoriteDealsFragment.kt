/*
 * Shows the user's favorite deals in a pull-to-refresh list. On each start, and on each swipe
 * refresh, it asks the host activity's location requester for a location. It then loads favorites
 * through FavoriteDealsFragmentFactory with that location and swaps in a fresh adapter built from
 * the response. onStartDisposable holds the current request: it is disposed on stop and before
 * each refresh, so at most one request is live. The host activity must implement
 * ActivityLocationSource, and the arguments must carry LOGIN_ID.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.location.Location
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
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealListAdapter
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable

class FavoriteDealsFragment : Fragment() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    private lateinit var dealsService: DealFavoritesService
    /**
     * Holds the one live download. It is first assigned in onStart, so the refresh listener and
     * onStop expect onStart to have run.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.favorite_deals_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        errorTextView = view.findViewById<TextView>(R.id.error_text_view)

        // Retrofit builds the service implementation from the shared API client, once per created
        // view.
        dealsService = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(DealFavoritesService::class.java)

        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // Disposing first stops the older request's callbacks from updating the views once the
            // new request has started.
            onStartDisposable.dispose()
            onStartDisposable = downloadFavoriteDeals()
        })
        this.context?.let { context ->
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))
        }

        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()
        // The download reruns on every start, so a returning user sees fresh favorites.
        onStartDisposable = downloadFavoriteDeals()
    }

    override fun onStop() {
        super.onStop()
        // Ends the request so its callbacks don't touch the views while the fragment is stopped.
        onStartDisposable.dispose()
    }

    /**
     * Returns the subscription so the caller can cancel it; both Activity lookups throw if the
     * fragment is detached.
     */
    private fun downloadFavoriteDeals(): Disposable {
        val hostActivity = requireActivity()
        val loginId = arguments!!.getString("LOGIN_ID")
        // A None location becomes null here and is still sent. toMaybe fits the Single into the
        // Maybe chain, and maybeWithCallbacks turns the spinner on and off around the request.
        return ((requireActivity() as ActivityLocationSource).requester.getLocationResult().flatMap({ location: Option<out Location> ->
            FavoriteDealsFragmentFactory.getFavoriteDeals(
                    hostActivity,
                    dealsService,
                    loginId,
                    location.getOrNull()
            ).toMaybe()
        })
                .compose(maybeWithCallbacks(
                        { swipeRefreshLayout.setRefreshing(true) },
                        { swipeRefreshLayout.setRefreshing(false) }
                )))
                .subscribe({ response: FavoriteDealsResponse ->
                    // Keep the scroll state while the adapter is replaced
                    val layoutState = recyclerView.layoutManager?.onSaveInstanceState()
                    // Builds one row per deal. A null Deals array gives an empty list rather than
                    // an error.
                    recyclerView.setAdapter(
                            RowAdapter(
                                    response.Deals?.toList().orEmpty().map { response ->
                                        DealListAdapter(hostActivity, response)
                                    }
                            )
                    )
                    // Restoring the saved state keeps the scroll position instead of jumping back
                    // to the top.
                    recyclerView.layoutManager?.onRestoreInstanceState(layoutState)

                    // Hides any error shown by an earlier failed load.
                    errorTextView.setVisibility(View.GONE)
                    recyclerView.setVisibility(View.VISIBLE)
                }, { throwable: Throwable ->
                    (Some(throwable)
                            .getOrNull()
                            ?.let { throwable ->
                                when (throwable) {
                                    is OniServiceErrorMessage -> {
                                        // A service error message is shown in place of the list,
                                        // and returning None marks it handled, so the combined
                                        // handler gets nothing. Any other throwable stays Some and
                                        // goes to createCombinedErrorHandler with an empty finish
                                        // block.
                                        errorTextView.setText(throwable.message)
                                        errorTextView.setVisibility(View.VISIBLE)
                                        recyclerView.setVisibility(View.GONE)
                                        None
                                    }
                                    else -> Some(throwable)
                                }
                            }
                            ?: None)
                            .flatMap(
                                    hostActivity.createCombinedErrorHandler(finishBlock = { })
                            )
                })
    }
}
