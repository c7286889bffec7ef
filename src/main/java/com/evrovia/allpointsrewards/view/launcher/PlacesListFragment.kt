/*
 * Shows nearby places in a swipe-to-refresh list, taken either from a list cached in the host
 * activity's intent or from a fresh search through the activity's ActivityLocationSource
 * requester. onStart picks the source. observePlaces runs the search and writes its result back
 * into the intent. displayPlaces filters the entries, logs an analytics event and installs a
 * PlaceAdapter whose clicks open PlacesDetailScreen. The single onStartDisposable is replaced on
 * each start or refresh and disposed in onStop.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.adapter.PlaceAdapter
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * The suppression of deprecation warnings applies to every member of the class.
 */
@Suppress(names = *arrayOf("DEPRECATION"))
class PlacesListFragment : Fragment() {
    /**
     * Holds the subscription from the latest start or refresh; as a lateinit property, reading it
     * before onStart assigns it throws.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var listView: RecyclerView
    private lateinit var errorTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.places_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        context?.let { swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar)) }
        // Disposes the running request before starting a new one, so an older request can no
        // longer update the views.
        swipeRefreshLayout.setOnRefreshListener {
            onStartDisposable.dispose()
            onStartDisposable = observePlaces(requireActivity())
        }
        listView = view.findViewById(R.id.list_view)
        // 1 is the vertical orientation, drawing a divider between stacked rows.
        listView.addItemDecoration(DividerItemDecoration(activity, 1))
        errorTextView = view.findViewById(R.id.error_text_view)
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()
        // A places list saved in the intent is shown directly, without a network call, and an
        // empty Maybe subscription is stored so that onStop still has something to dispose. A
        // search runs only when the intent or that extra is missing.
        onStartDisposable = requireActivity().intent?.let { intent ->
            intent.getParcelableArrayListExtra<PlaceDetailsResponse>("placeDetailsList")?.let { placesList ->
                displayPlaces(
                        requireActivity(),
                        placesList,
                        intent.getParcelableExtra("location")
                ).let { io.reactivex.Maybe.empty<Unit>().subscribe() }
            }
        } ?: observePlaces(requireActivity())
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.map_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = this.activity
        if(activity is AppCompatActivity) {
            return when (item.itemId) {
                R.id.action_map -> {
                    // The same activity intent is reused with show_map set, so any places list and
                    // location stored by observePlaces travel with it.
                    activity.startActivity(activity.intent.putExtra("show_map", true))
                    true
                } else -> super.onOptionsItemSelected(item)
            }
        } else return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The activity must implement ActivityLocationSource, or the cast throws. The two lambdas
     * given to maybeWithCallbacks switch the refresh indicator on and off.
     */
    private fun observePlaces(activity: Activity): Disposable =
            (activity as ActivityLocationSource).requester.searchPlacesMaybe()
                    .compose(maybeWithCallbacks({ swipeRefreshLayout.setRefreshing(true) }) { swipeRefreshLayout.setRefreshing(false) })
                    .subscribe(Consumer<Pair<PlacesResponse,OniServiceErrorMessage?>> { (response, errorMessage) ->
                        if (errorMessage is OniServiceErrorMessage) {
                            errorTextView.visibility = View.VISIBLE
                            listView.visibility = View.GONE
                            errorTextView.text = errorMessage.message
                        } else {
                            // A null Places list is treated as empty, and a missing CityCenter
                            // leaves the center null.
                            val placesList = response.Places ?: ArrayList()
                            val center = response.CityCenter?.let { Location("Places Search").apply {
                                latitude = it.latitude; longitude = it.longitude
                            } }
                            displayPlaces(activity, ArrayList(placesList.filterIsInstance<PlaceDetailsResponse>()), center)
                            // Storing the full list and the center in the intent lets the next
                            // onStart display them without searching again.
                            activity.intent.putParcelableArrayListExtra("placeDetailsList", ArrayList(placesList))
                            activity.intent.putExtra("location", center)
                        }
                    }, ErrorHandler(activity))

    private fun displayPlaces(activity: Activity,
                              locationList: ArrayList<PlaceDetailsResponse>,
                              center: Location?): Unit {
        errorTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE

        val bundle = Bundle()
        // Each display, whether cached or fresh, logs one VIEW_ITEM_LIST event with this category.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Places Category/Search List")
        val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST,bundle)

        // Only places of the program's own vendors are listed
        val modifiedPlacesList = ArrayList(locationList.filter {
            // The equality test with false keeps entries whose flag is exactly false; any other
            // value is left out.
            it.isOtherVendor == false })

        PlaceAdapter(
                activity,
                R.layout.placedetail_list_item,
                modifiedPlacesList
        ).apply {
            setOnItemClickListener(object: OnItemClickListener {
                override fun onItemClick(itemView: View?, pos: Int) {
                    // A position outside the filtered list is ignored instead of throwing.
                    val placeDetail = modifiedPlacesList.getOrNull(pos)?:return

                    if(placeDetail.isOtherVendor == false){
                       // The detail screen receives the three place identifiers together with
                       // screenMode 0 and the search center.
                       startActivity(Intent(activity, PlacesDetailScreen::class.java)
                                .putExtra("placeId", placeDetail.placeId)
                                .putExtra("googlePlaceId", placeDetail.googlePlaceId)
                                .putExtra("GooglePlaceReferenceId", placeDetail.googlePlaceReferenceId)
                                .putExtra("screenMode", 0)
                                .putExtra("location", center))
                    }
                }
            })
        }.let { listView.adapter = it }
    }


    /**
     * Passes errors of the places request to the combined error handler.
     */
    private class ErrorHandler(private val activity: Activity) : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            // A new combined handler is built for each error, with an empty lambda as its
            // argument.
            val createCombinedErrorHandler = activity.createCombinedErrorHandler {}
            val failureToView: Option<Throwable> = Some(e)

            failureToView.getOrNull()?.let { createCombinedErrorHandler(it) } ?: None
        }

    }
}
