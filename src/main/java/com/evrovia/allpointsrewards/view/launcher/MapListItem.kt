/*
 * Shows a map preview row that cannot be rotated or scrolled, centred on a point with a list of
 * markers, and a tap on the map runs onClick. The holder treats its root view as a MapView. Each
 * bind stores the current item in the holder, then configures the map asynchronously and keeps it
 * invisible until the camera and markers are in place.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.riiser.R

class MapListItem(
        private val activity: Activity,
        val latLng: LatLng,
        val zoom: Float,
        val markerOptions: List<MarkerOptions>,
        val onClick: () -> Unit
) : RowDelegate() {
    override fun getLayoutId() = R.layout.map_list_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = MapItemHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as MapItemHolder).apply { item = this@MapListItem }.bindMap()
    }

    inner class MapItemHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        /**
         * The root view must be a MapView, or the cast fails. onCreate(null) runs once per holder,
         * with no saved state.
         */
        private val map = (root as MapView).apply { onCreate(null) }

        /**
         * This is replaced on each bind, so the async callback reads whichever item was bound
         * last.
         */
        var item: MapListItem = this@MapListItem

        fun bindMap() {
            map.setVisibility(View.INVISIBLE)

            map.getMapAsync(OnMapReadyCallback { placesMap ->
                placesMap.uiSettings.setRotateGesturesEnabled(false)
                placesMap.uiSettings.setScrollGesturesEnabled(false)
                placesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(item.latLng, item.zoom))

                // Clearing first removes markers left from a previous item on this recycled map.
                placesMap.clear()
                item.markerOptions.forEach {
                    placesMap.addMarker(it)
                }

                placesMap.setOnMapClickListener(GoogleMap.OnMapClickListener { item.onClick() })
                map.setVisibility(View.VISIBLE)
            })
        }
    }
}
