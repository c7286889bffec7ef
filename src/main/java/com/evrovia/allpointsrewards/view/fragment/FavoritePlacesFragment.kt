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

import com.evrovia.allpointsrewards.core.config2.Constants
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.deviceId
import com.evrovia.allpointsrewards.view.httpPostUriSingle
import com.evrovia.allpointsrewards.view.loggedInUserKey
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.launcher.MapMenuController
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.riiser.R

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Lists the signed-in user's favorite places. Swipe to refresh reloads them, and a service error
 * message takes the list's place.
 */
class FavoritePlacesFragment : Fragment() {

    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal lateinit var listView: RecyclerView
    internal lateinit var errorTextView: TextView

    /**
     * Holds the request in flight so that a new load or teardown can dispose of it.
     */
    internal var disposable: Disposable? = null

    private var viewCache: HashMap<Any?, Any?>? = null

    /**
     * activity is null once the fragment is detached, and then the map menu starts nothing.
     */
    internal val menuController = MapMenuController({
        activity?.let {
            val intent = PlacesScreen.createIntent(it, listType = "MyFavoritePlaces", displayChkBoxes = true, canSendMultiplePlaceIds = true)
            it.startActivity(intent)
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.places_screen_withoutmap, container, false) as ViewGroup
        listView = v.findViewById(R.id.list_view)
        listView.a(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        // Without a context the refresh indicator keeps its default colors.
        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar))
        }
        swipeRefreshLayout.setOnRefreshListener { loadPlaces() }
        errorTextView = v.findViewById(R.id.error_text_view)
        f(true)
        return v
    }

    override fun g() {
        super.g()
        loadPlaces()
    }

    override fun h() {
        super.h()
        // Disposing here keeps the consumers, which write to this fragment's views, from running
        // for the pending request.
        disposable?.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        activity?.let {
            menuController.inflateMenu(it, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true whether or not either handler took the item.
        if (!menuController.onMenuItemSelected(item)) {
            super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun loadPlaces() {
        // The earlier request is disposed of first so that two loads can't both fill the list.
        disposable?.dispose()
        // Throws if the fragment is not attached to an activity.
        val activity = requireActivity()
        disposable = fetchPlaces(activity)
            .a(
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

    /**
     * Posts a JSON PlacesRequest. The body is parsed into a PlacesResponse, and flatMap then swaps
     * in the Single from ErrorSingleMapper, so the response decides success or error.
     */
    private fun fetchPlaces(activity: Activity): Single<PlacesResponse> {
        val placesUrl = Uri.parse(Constants.PlacesEndpoints.GET_PLACELIST_BY_SEARCH)
        val JSON = MediaType.a("application/json; charset=utf-8")
        return httpPostUriSingle(
            placesUrl,
            RequestBody.create(
                JSON,
                PlacesRequest().apply {
                    deviceId = activity.deviceId
                    loginId = activity.loggedInUserKey
                    // Same keyword as the listType passed to PlacesScreen.
                    searchKeyWord = "MyFavoritePlaces"
                }
                    .toJson()
            )
        )
            .map(PlacesJsonParser::parse)
            .flatMap(ErrorSingleMapper::toErrorSingle)
    }

    fun clearCache() {
        this.viewCache?.clear()
    }

    override fun i() {
        super.i()
        clearCache()
    }
}
