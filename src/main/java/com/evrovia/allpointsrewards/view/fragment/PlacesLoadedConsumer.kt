/*
 * Shows a successfully loaded favorites response in the fragment. It hides the error text and
 * fills the list with places that are not from another vendor. Tapping a row opens the detail
 * screen for that place, and the map menu is pointed at the loaded places.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View

import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.adapter.PlaceAdapter
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.riiser.R

import io.reactivex.functions.Consumer

class PlacesLoadedConsumer(private val activity: FragmentActivity, private val fragment: FavoritePlacesFragment) : Consumer<PlacesResponse> {

    override fun accept(it: PlacesResponse) {
        showPlaces(it)
    }

    private fun showPlaces(response: PlacesResponse) {
        val places = response.Places
        fragment.errorTextView.visibility = View.GONE
        fragment.listView.visibility = View.VISIBLE

        // Only places that are not from another vendor are listed
        val listed = places?.filter { it?.isOtherVendor == false }.orEmpty()
        // Only an exact false passes the filter, so null entries and entries with a null
        // isOtherVendor are dropped as well, and a null Places list gives an empty list.
        val adapter = PlaceAdapter(activity, R.layout.placedetail_list_item, ArrayList(listed))

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The position indexes the same filtered list the adapter was built from, and
                // getOrNull returns null for a position outside it.
                val place = listed.getOrNull(position)
                if (place != null && place.isOtherVendor == false) {
                    activity.startActivity(
                        Intent(activity, PlacesDetailScreen::class.java)
                            .putExtra("placeId", place.placeId)
                            .putExtra("googlePlaceId", place.googlePlaceId)
                            .putExtra("GooglePlaceReferenceId", place.googlePlaceReferenceId)
                            .putExtra("screenMode", 0)
                    )
                }
            }
        })
        fragment.listView.adapter = adapter

        // From this point the map menu opens PlacesScreen with the places that are
        // PlaceDetailsResponse instances, taken from the unfiltered list and so including those
        // from other vendors.
        fragment.menuController.onMapMenuOnClick = {
            activity.startActivity(
                PlacesScreen.createIntent(
                    activity,
                    placeDetailsList = places?.filterIsInstance<PlaceDetailsResponse>(),
                    searchKeyWord = "MyFavoritePlaces",
                    showMap = true
                )
            )
        }
    }
}
