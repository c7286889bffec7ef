/*
 * Shows store locations as cards, each with a name-and-address label, a small map with a marker
 * and a select icon. Only the row at selectedPosition shows the icon. Tapping a card or its map
 * moves the selection through updateSelection, which redraws the old and new rows. Callers read
 * selectedPosition but cannot set it, so the adapter owns the choice.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation

import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.StoreLocation
import com.evrovia.riiser.R

class LocationAdapter(
        private val locations: List<StoreLocation>,
        initialPosition: Int) : RecyclerView.Adapter<LocationAdapter.LocationHolder>() {

    /**
     * The starting value is not checked against the list size; if it is out of range, no row shows
     * the icon until a tap.
     */
    var selectedPosition: Int = initialPosition
        private set

    override fun getItemCount(): Int = locations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LocationHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.select_location_item, parent, false))

    override fun onBindViewHolder(holder: LocationHolder, position: Int) {
        val location = locations[position]

        // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout whether
        // selected or not.
        if (position == selectedPosition)
            holder.selectIcon.visibility = View.VISIBLE
        else
            holder.selectIcon.visibility = View.INVISIBLE

        holder.label.text = holder.itemView.context
                .getString(R.string.string_end_line_string, location.placeName, location.placeAddress)
        // The map's lifecycle is started with no saved state on every bind, including when a
        // holder is recycled.
        holder.map.onCreate(null as Bundle?)
        holder.map.getMapAsync { googleMap: GoogleMap ->
            googleMap.clear()
            googleMap.uiSettings.setZoomControlsEnabled(false)
            googleMap.uiSettings.setAllGesturesEnabled(false)
            // The listener captures the bound position, so a tap on the map selects this row just
            // as a tap on the card does.
            googleMap.setOnMapClickListener(GoogleMap.OnMapClickListener { updateSelection(position) })
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(LatLng(location.latitude + 0.001, location.longitude), 15f))
            val sydney = LatLng(location.latitude, location.longitude)
            googleMap.addMarker(com.google.android.gms.maps.model.MarkerOptions().position(sydney))
        }
        holder.card.setOnClickListener { updateSelection(position) }
    }

    /**
     * Both rows are rebound so the icon moves: with 2 selected, tapping 5 redraws rows 2 and 5.
     * Tapping the selected row redraws it twice and changes nothing.
     */
    private fun updateSelection(position: Int) {
        val lastSelection = selectedPosition
        selectedPosition = position
        notifyItemChanged(lastSelection)
        notifyItemChanged(selectedPosition)
    }

    class LocationHolder(v: View) : RecyclerView.ViewHolder(v) {
        val map: MapView = itemView
                .findViewById(R.id.map)
        val card: CardView = itemView
                .findViewById(R.id.locationCard)
        val label: TextView = itemView
                .findViewById(R.id.text)
        val selectIcon: ImageView = itemView
                .findViewById(R.id.select)
    }
}
