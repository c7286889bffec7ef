/*
 * Shows a pull-to-refresh list of featured deals fetched for the device's current location.
 * onViewCreated binds the views and the service and wires the refresh gesture. onStart starts a
 * download and onStop disposes it, while each refresh disposes the running download before
 * starting another, so onStartDisposable holds the latest request. A download waits for a location
 * from the host activity, fetches deals for it, then either swaps in a new list adapter or shows a
 * service error message.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.content.Context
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
import com.evrovia.allpointsrewards.core.location.getLocation
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealListAdapter
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable

class FeaturedDealsFragment : Fragment() {
  private lateinit var swipeRefreshLayout: SwipeRefreshLayout
  private lateinit var recyclerView: RecyclerView
  private lateinit var errorTextView: TextView
  private lateinit var dealFavoritesService: DealFavoritesService
  /**
   * Set in onStart and replaced on each refresh; the refresh listener and onStop both dispose it,
   * so they rely on onStart having run first.
   */
  private lateinit var onStartDisposable: Disposable

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val root = inflater.inflate(R.layout.featured_deals_fragment, container, false)
    return root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
    errorTextView = view.findViewById<TextView>(R.id.error_text_view)
    val app = AllPointRewardsApplication.getInstance()
    dealFavoritesService = app.apiClient.retrofit.create(DealFavoritesService::class.java)
    swipeRefreshLayout.setOnRefreshListener {
      // Disposing the running download first keeps two requests from racing to replace the adapter
      // or toggle the spinner.
      onStartDisposable.dispose()
      onStartDisposable = downloadFeaturedDeals()
    }
    var context: Context? = getContext()
    if (context != null)
      swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))
    var v = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
    recyclerView.addItemDecoration(v)
  }

  override fun onStart() {
    super.onStart()
    onStartDisposable = downloadFeaturedDeals()
  }

  override fun onStop() {
    super.onStop()
    onStartDisposable.dispose()
  }

  private fun downloadFeaturedDeals(): Disposable {
    var activity = requireActivity()
    // The host activity must implement ActivityLocationSource, or this cast throws
    // ClassCastException.
    val activityLocationSource = requireActivity() as ActivityLocationSource
    // The deals request starts only once the location source emits a location; the user key is
    // null when the fragment has no context.
    return activityLocationSource.requester.getLocation().flatMap { location ->
      getFeaturedDeals(activity, dealFavoritesService, context?.let { getLoggedInUserKey(it) }, location).toMaybe()
    }.compose(
      maybeWithCallbacks(
        {
          swipeRefreshLayout.setRefreshing(true)
        },
        {
          swipeRefreshLayout.setRefreshing(false)
        })
    ).subscribe(
      {
        // The layout manager's state is saved before the adapter is replaced and restored after,
        // so a refresh keeps the scroll position; a null Deals array gives an empty list.
        var layoutManager = recyclerView.getLayoutManager()
        var state = layoutManager?.onSaveInstanceState()
        recyclerView.setAdapter(RowAdapter((it.Deals?.toList() ?: emptyList()).map {
          DealListAdapter(activity, it)
        }))
        layoutManager?.onRestoreInstanceState(state)
        errorTextView.setVisibility(View.GONE)
        recyclerView.setVisibility(View.VISIBLE)
      },
      {
        // A service error message is shown in place of the list and consumed by returning None;
        // any other error stays wrapped in Some.
        var t = Some(it).flatMap {
          if (it is OniServiceErrorMessage) {
            errorTextView.setText(it.message)
            errorTextView.setVisibility(View.VISIBLE)
            recyclerView.setVisibility(View.GONE)
            None
          } else
            Some(it)
        }
        // Only errors that were not consumed above reach the activity's combined error handler.
        t.flatMap(activity.createCombinedErrorHandler(finishBlock = {}))
      })
  }
}
