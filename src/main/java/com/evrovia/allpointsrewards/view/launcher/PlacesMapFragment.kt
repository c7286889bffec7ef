/*
 * Shows places as markers on a Google map inside the host activity. When the map is ready, it
 * takes the place list and centre location from the activity's intent if they are already there.
 * Otherwise it runs a location-based search, shows the result or error, draws the markers and
 * stores a successful result back on the intent. Tapping an info window opens the details screen
 * for that place. All subscriptions go into one CompositeDisposable, which is filled in onStart
 * and cleared in onStop.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.riiser.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlin.Pair

class PlacesMapFragment : Fragment() {

    /**
     * Holds the search subscription and the work passed to addPlaces, so one clear call stops them
     * all when the fragment stops.
     */
    private val disposables = CompositeDisposable()
    private lateinit var supportMapFragment: SupportMapFragment
    private lateinit var progressBar: View
    private lateinit var errorTextView: TextView

    private var cachedItems: HashMap<Any, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.places_map_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The map must be a child fragment with id map_view in places_map_fragment, or this cast
        // throws.
        supportMapFragment = childFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        progressBar = view.findViewById(R.id.progress_bar)
        errorTextView = view.findViewById(R.id.error_text_view)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.list_menu, menu)
    }

    /**
     * Returns false when the fragment is not attached to an AppCompatActivity, so the menu event
     * is left to others.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val appCompatActivity = activity as? AppCompatActivity
        var handled = false
        if (appCompatActivity != null) {
            when (item.itemId) {
                R.id.action_list -> {
                    // Switch the host screen back to the list view
                    appCompatActivity.startActivity(appCompatActivity.intent.putExtra("show_map", false))
                    handled = true
                }
                else -> {
                    handled = super.onOptionsItemSelected(item)
                }
            }
        }
        return handled
    }

    override fun onStart() {
        super.onStart()
        // The host activity must implement ActivityLocationSource, or this cast throws when the
        // fragment starts.
        val locationMixin = requireActivity() as ActivityLocationSource
        val requester = locationMixin.requester
        val hostActivity: Activity = requester.activity
        // The callback runs later, once the map is ready, so everything below depends on the views
        // bound in onViewCreated still being present.
        supportMapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                googleMap.setMapType(1)
                googleMap.setTrafficEnabled(true)
                googleMap.setIndoorEnabled(true)
                googleMap.setBuildingsEnabled(true)

                val uiSettings = googleMap.uiSettings

                uiSettings.setZoomControlsEnabled(true)

                uiSettings.setMapToolbarEnabled(false)

                uiSettings.setCompassEnabled(true)

                // Rotation gestures are off, which keeps the map facing north while the compass
                // setting stays enabled.
                uiSettings.setRotateGesturesEnabled(false)

                uiSettings.setMyLocationButtonEnabled(true)

                googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                    override fun onInfoWindowClick(marker: Marker) {
                        val tag = marker.tag
                        // Markers whose tag is not a PlaceDetailsResponse are ignored on click.
                        val response = tag as? PlaceDetailsResponse
                        if (response != null) {
                            // Only this vendor's places have a details screen
                            if (response.isOtherVendor == false) {

                                // The place ids are passed along with the location stored on the
                                // host intent, so the details screen shares the search origin.
                                this@PlacesMapFragment.startActivity(Intent(requester.activity, PlacesDetailScreen::class.java)

                                    .putExtra("placeId", response.placeId)

                                    .putExtra("GooglePlaceReferenceId", response.googlePlaceReferenceId)

                                    .putExtra("location",
                                            hostActivity.intent?.getParcelableExtra<Location>("location") as? Parcelable))
                            }
                        }
                    }
                })

                val intent = hostActivity.intent
                val placeDetails: ArrayList<PlaceDetailsResponse>? = intent.getParcelableArrayListExtra("placeDetailsList")

                // A list already stored on the intent, for example from an earlier successful
                // search, skips the network call entirely on later starts.
                if (placeDetails != null) {

                    addPlaces(disposables, requester, googleMap, placeDetails,
                            intent.getParcelableExtra("location"))
                } else {

                    // The progress bar is shown when the request begins and hidden when it ends,
                    // through the callbacks that maybeWithCallbacks attaches.
                    val disposable = (requester.searchPlacesMaybe().compose(maybeWithCallbacks(

                            { progressBar.visibility = View.VISIBLE },

                            { progressBar.visibility = View.GONE }))

                            .subscribe(object : Consumer<Pair<PlacesResponse, OniServiceErrorMessage?>> {
                                override fun accept(pair: Pair<PlacesResponse, OniServiceErrorMessage?>) {
                                    val response = pair.first
                                    val message = pair.second
                                    // The error view is shown with the message when one came back,
                                    // and hidden otherwise.
                                    if (message != null) {
                                        errorTextView.text = message.message
                                        errorTextView.visibility = View.VISIBLE
                                    } else {
                                        errorTextView.visibility = View.GONE
                                    }
                                    // A missing Places field is treated as an empty list, so no
                                    // markers are drawn but the error view still updates.
                                    val places: List<PlaceDetailsResponse> = response
                                            .Places ?: ArrayList()
                                    val cityCenter = response.CityCenter
                                    // The city centre becomes the map location under the provider
                                    // name "Places Search". Without a centre, a null location is
                                    // passed to addPlaces.
                                    val location = if (cityCenter != null) {
                                        Location("Places Search").apply { latitude = cityCenter
                                                .latitude; longitude = cityCenter.longitude }
                                    } else null
                                    addPlaces(disposables, requester, googleMap,
                                            places.filterIsInstance<PlaceDetailsResponse>(), location)

                                    // Cache the results on the activity's intent
                                    if (message == null) {
                                        // Only error-free results are stored, so a failed search
                                        // runs again on the next start instead of replaying the
                                        // error.
                                        intent.putParcelableArrayListExtra("placeDetailsList",
                                                ArrayList(places))
                                        intent.putExtra("location", location)
                                    }
                                }
                            }, object : Consumer<Throwable> {
                                // Transport or parse failures are wrapped in Some and passed to
                                // the host activity's combined error handler, which is given an
                                // empty callback.
                                override fun accept(throwable: Throwable) {
                                    val error: Option<Throwable> = Some(throwable)
                                    val errorHandler = hostActivity.createCombinedErrorHandler { }
                                    error.getOrNull()?.let { errorHandler(it) } ?: None
                                }
                            }))

                    // Kept in disposables so it is handled together with the marker work in onStop().
                    disposables.add(disposable)
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // clear, unlike dispose, leaves the container usable, so the next onStart can add new
        // subscriptions to it.
        disposables.clear()
    }

    fun clearCache() {
        cachedItems?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
