/*
 * Shows featured places as a list without a map, fetched each time the fragment starts or the user
 * pulls to refresh. A load asks the hosting activity, which must implement ActivityLocationSource,
 * for a location, then posts a JSON request, parses the reply and lets the response decide whether
 * the request failed. Success fills the list and points the map menu item at the loaded places;
 * failure shows either an inline message or an error dialog. The one disposable field is disposed
 * before each new load and in onStop, so at most one load is live.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.adapter.PlaceAdapter
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MapMenuController
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.RequestBody

class PlacesWithoutMapFragment : Fragment() {

    private lateinit var listView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var errorTextView: TextView;
    /**
     * Until a load succeeds, the map item opens PlacesScreen with no place list; showPlaces
     * replaces this action.
     */
    private val menuHelper = MapMenuController {
        activity?.let { it.startActivity(PlacesScreen.createIntent(it, showMap = true)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var rootView =   inflater.inflate(R.layout.places_screen_withoutmap,container,false);
        return rootView;
    }

    /**
     * Binds the lateinit views that loadPlaces, showPlaces and showError write to; onStart runs
     * after this, so they are set before the first load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView          = view.findViewById(R.id.list_view)
        listView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        context?.let { swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar)) }
        // A refresh goes through loadPlaces, which disposes the previous request first.
        swipeRefreshLayout.setOnRefreshListener { loadPlaces() }
        errorTextView     = view.findViewById(R.id.error_text_view)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }


    override fun onStart() {
        super.onStart()
        loadPlaces()
    }

    override fun onStop() {
        super.onStop()
        // Drops an in-flight load so its result does not reach the views while stopped; onStart
        // loads again.
        placesDisposable?.dispose()
    }

    /**
     * Null until the first load; replaced on every call to loadPlaces.
     */
    private var placesDisposable: Disposable? = null;

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        activity?.let { menuHelper.inflateMenu(it, menu) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu controller handles the item first; only otherwise is it passed to the default
        // handling.
        return if (menuHelper.onMenuItemSelected(item) || super.onOptionsItemSelected(item)) {
            true
            }
        else{
            false
        }
    }

    /**
     * requireActivity throws if the fragment is detached, and the cast throws if the host is not
     * an ActivityLocationSource. A None location becomes null, so the request is still sent, just
     * without coordinates. The two blocks given to maybeWithCallbacks set and clear the refreshing
     * indicator.
     */
    private fun loadPlaces() {
        val activity = requireActivity()
        placesDisposable?.dispose()
        placesDisposable = (activity as ActivityLocationSource)
            .requester.getLocationResult()
            .flatMap { buildPlacesSingle(it.getOrNull()).toMaybe() }
            .compose(maybeWithCallbacks(
                { swipeRefreshLayout.isRefreshing = true },
                { swipeRefreshLayout.isRefreshing = false }))
            .subscribe({ showPlaces(activity, it) }, { showError(activity, it) })
    }

    /**
     * Latitude and longitude are set only when a location is known, as their Double text, e.g.
     * 43.65 becomes "43.65". Device id and login id are set in every case.
     */
    private fun buildPlacesSingle(location: Location?): Single<PlacesResponse> {
        val uri = Uri.parse(AppConstants.baseUrl + "PlacesService.svc/GetFeaturedPlaces")
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val request = PlacesRequest()
        location?.let {
            request.setLatitude(it.getLatitude().toString())
            request.setLongitude(it.getLongitude().toString())
        }
        request.setDeviceId(deviceIdOf(requireContext()))
        request.setLoginId(AllPointRewardsApplication.deviceIdentifier)
        val body = RequestBody.create(mediaType, request.toJson())

        // The POST yields the raw body as a String, which is parsed and then replaced by the
        // response's oniErrorSingle, so the response itself decides whether this Single succeeds
        // or fails.
        return postRequestSingle(uri, body)
            .map(PlaceResponseParser)
            .flatMap(PlacesResponseErrorMapper)
    }

    /**
     * The companion object is the Function, so the class name alone can be passed to map.
     */
    private class PlaceResponseParser {
        companion object : Function<String, PlacesResponse> {
            override fun apply(it: String): PlacesResponse {
                return gsonInstance.fromJson(it, PlacesResponse::class.java)
            }
        }
    }

    /**
     * Same companion-object pattern as PlaceResponseParser, used with flatMap.
     */
    private class PlacesResponseErrorMapper {
        companion object : Function<PlacesResponse, Single<PlacesResponse>> {
            override fun apply(it: PlacesResponse): Single<PlacesResponse> {
                return it.oniErrorSingle
            }
        }
    }

    private fun showPlaces(activity: FragmentActivity, response: PlacesResponse) {
        // A null Places list shows as an empty list rather than an error.
        val places = response.Places ?: ArrayList<PlaceDetailsResponse>()
        // Places from other vendors are not listed
        val shownPlaces = ArrayList(places.filter { it?.getIsOtherVendor() != true })

        val adapter = PlaceAdapter(activity, R.layout.placedetail_list_item, shownPlaces)

        adapter.setOnItemClickListener(object: OnItemClickListener{
            override fun onItemClick(view: View, position: Int){
                            // Indexes into shownPlaces, the same filtered list the adapter holds,
                            // so positions match; getOrNull returns null for an out-of-range
                            // position.
                            var placeDetails:PlaceDetailsResponse? = shownPlaces.getOrNull(position)
                            if (placeDetails != null)
                            {
                                // Only an explicit false opens details; an item whose flag is null
                                // passes the list filter (null != true) but does nothing when
                                // clicked.
                                if (placeDetails.getIsOtherVendor() != null && placeDetails.getIsOtherVendor() == false) {
                                    // The three place ids are passed with screenMode 0 to the
                                    // detail screen.
                                    activity.startActivity(Intent(activity, PlacesDetailScreen::class.java)
                                        .putExtra("placeId", placeDetails.getPlaceId())
                                        .putExtra("googlePlaceId", placeDetails.getGooglePlaceId())
                                        .putExtra("GooglePlaceReferenceId", placeDetails.getGooglePlaceReferenceId())
                                        .putExtra("screenMode", 0)
                                    )
                                }
                            }
            }
        })

        listView.setAdapter(adapter)
        listView.visibility = View.VISIBLE
        errorTextView.visibility = View.GONE

        // The map action receives the unfiltered places, other vendors included, with null entries
        // dropped by filterIsInstance.
        menuHelper.setMenuItemVisible(true)
        menuHelper.onMapMenuOnClick = { activity.startActivity(PlacesScreen.createIntent(activity, placeDetailsList = places.filterIsInstance<PlaceDetailsResponse>(), showMap = true)) }

    }

    private fun showError(activity: FragmentActivity, error: Throwable) {
        // Service error messages are shown in place of the list; anything else goes to the dialog
        val unhandledError: Option<Throwable> = if (error is OniServiceErrorMessage) {
            errorTextView.visibility = View.VISIBLE
            listView.visibility = View.GONE
            menuHelper.setMenuItemVisible(false)
            errorTextView.text = error.message
            // None leaves nothing for the dialog below.
            None
        } else {
            Some(error)
        }

        // A new handler is built on each error with an empty finish block; it is invoked only for
        // errors that are not OniServiceErrorMessage.
        val showDialog = activity.createCombinedErrorHandler(finishBlock = { })
        unhandledError.getOrNull()?.let(showDialog)

    }


}
