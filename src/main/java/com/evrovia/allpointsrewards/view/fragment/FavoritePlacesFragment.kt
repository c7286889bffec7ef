/*
 * Shows the user's favorite places in a pull-to-refresh list, loading them from the places search
 * endpoint each time the fragment starts and whenever the user swipes to refresh. loadPlaces posts
 * a JSON request, parses the reply with PlacesJsonParser, passes it through ErrorSingleMapper and
 * hands the result to PlacesLoadedConsumer or PlacesErrorConsumer, which write into this
 * fragment's list, error text and menu controller. onCreateView must run before any load, because
 * the consumers and the refresh callbacks touch the lateinit views. Only one request is kept in
 * disposable at a time, and it is cancelled on stop or before a new load.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.launcher.MapMenuController
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.riiser.R

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import okhttp3.MediaType
import okhttp3.RequestBody

class FavoritePlacesFragment : Fragment() {

    /**
     * Assigned in onCreateView; PlacesLoadedConsumer and PlacesErrorConsumer read and change these
     * views directly.
     */
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal lateinit var listView: RecyclerView
    internal lateinit var errorTextView: TextView

    /**
     * Holds the current request's subscription and stays null until the first load.
     */
    internal var disposable: Disposable? = null

    private var viewCache: HashMap<Any?, Any?>? = null

    /**
     * The starting map-menu action opens PlacesScreen on the favorites search with the map shown,
     * and it does nothing while no activity is attached; PlacesLoadedConsumer replaces this action
     * once places arrive.
     */
    internal val menuController = MapMenuController({
        activity?.let {
            val intent = PlacesScreen.createIntent(it, searchKeyWord = "MyFavoritePlaces", showMap = true)
            it.startActivity(intent)
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.places_screen_withoutmap, container, false) as ViewGroup
        listView = v.findViewById(R.id.list_view)
        listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar))
        }
        swipeRefreshLayout.setOnRefreshListener { loadPlaces() }
        errorTextView = v.findViewById(R.id.error_text_view)
        setHasOptionsMenu(true)
        return v
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, so coming back to the screen refreshes the list.
        loadPlaces()
    }

    override fun onStop() {
        super.onStop()
        // Cancels a pending request so that no consumer writes to the views after the fragment has
        // stopped.
        disposable?.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        activity?.let {
            menuController.inflateMenu(it, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (!menuController.onMenuItemSelected(item)) {
            super.onOptionsItemSelected(item)
        }
        // Every item is reported as handled, including items that neither the controller nor the
        // superclass consumed.
        return true
    }

    private fun loadPlaces() {
        // Disposing the previous subscription stops two overlapping loads from both writing to the
        // list.
        disposable?.dispose()
        // requireActivity throws if the fragment is not attached.
        val activity = requireActivity()
        // The two callbacks passed to wrapSingleWithCallbacks turn the refresh spinner on and off
        // around the request.
        disposable = fetchPlaces(activity)
            .compose(
                wrapSingleWithCallbacks(
                    { swipeRefreshLayout.isRefreshing = true },
                    { swipeRefreshLayout.isRefreshing = false }
                )
            )
            .subscribe(
                PlacesLoadedConsumer(activity, this),
                PlacesErrorConsumer(activity, this)
            )
    }

    private fun fetchPlaces(activity: Activity): Single<PlacesResponse> {
        val placesUrl = Uri.parse(AppConstants.PlacesEndpoints.placesSearchUrl)
        val JSON = MediaType.parse("application/json; charset=utf-8")
        return postRequestSingle(
            placesUrl,
            RequestBody.create(
                JSON,
                toJson(PlacesRequest().apply {
                    // The request carries the device id, the logged-in user's key and the same
                    // search keyword that the map menu action uses.
                    deviceId = deviceIdOf(activity)
                    loginId = activity.getLoggedInUserKey()
                    SearchKeyWord = "MyFavoritePlaces"
                })
            )
        )
            .map(PlacesJsonParser::parse)
            .flatMap(ErrorSingleMapper::toErrorSingle)
    }

    fun clearCache() {
        this.viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views are cleared together with the view hierarchy.
        clearCache()
    }
}
