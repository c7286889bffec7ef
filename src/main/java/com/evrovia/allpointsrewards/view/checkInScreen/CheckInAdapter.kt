/*
 * Shows check-in rows as a list of header and place cards and reports tapped places through
 * `clicks`. getItemViewType maps each row's class to a type code, 0 for HeaderRow and 1 for
 * PlaceItem. onCreateViewHolder inflates the layout for that code, and onBindViewHolder uses the
 * same code to cast both the row and the holder before filling the views. Place images load
 * through Picasso, and each place card's click listener pushes its row into the shared subject.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.subjects.PublishSubject

class CheckInAdapter(private val rows: List<CheckInRow>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A PublishSubject does not replay, so an observer only receives taps made after it
     * subscribes.
     */
    val clicks: PublishSubject<PlaceItem> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.check_in_header, parent, false)
                    .let(::HeaderViewHolder)

            1 -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.check_in_place_item, parent, false)
                    .let(::PlaceViewHolder)

            else -> null!!
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int): Unit {
        with(rows[position]) {
            // The holder's view type came from getItemViewType for this same row, so both casts in
            // a branch agree.
            when (holder.itemViewType) {
                0 -> (this as HeaderRow).bind(holder as HeaderViewHolder)
                1 -> (this as PlaceItem).bind(holder as PlaceViewHolder)
            }
        }
    }

    private fun HeaderRow.bind(holder: HeaderViewHolder) {
        holder.headerText.text = title
    }

    private fun PlaceItem.bind(holder: PlaceViewHolder) {
        holder.nameView.text = name
        holder.addressView.text = address
        holder.distanceView.text = distance
        holder.fuelTextView.text = fuelText

        // Picasso loads asynchronously, and a new load into the same recycled ImageView replaces
        // the earlier request for it.
        Picasso.get()
                .load(imageUrl)
                .into(holder.imageView)

        Picasso.get()
                .load(fuelImageUrl)
                .into(holder.fuelImageView)

        // The lambda captures the bound PlaceItem. Rebinding a recycled holder replaces the
        // listener, so a tap reports the row currently shown.
        holder.rootView.setOnClickListener { clicks.onNext(this) }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * These codes must match the branches in onCreateViewHolder and onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is HeaderRow -> 0
            is PlaceItem -> 1
            else -> -1
        }
    }

    private class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val headerText: TextView = itemView.findViewById(R.id.header)
    }

    private class PlaceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = itemView.findViewById(R.id.placeName)
        val addressView: TextView = itemView.findViewById(R.id.placeAddress)
        val distanceView: TextView = itemView.findViewById(R.id.placeDistance)
        val imageView: ImageView = itemView.findViewById(R.id.placeImage)
        val fuelImageView: ImageView = itemView.findViewById(R.id.fuelImage)
        val fuelTextView: TextView = itemView.findViewById(R.id.fuelText)
        val rootView: View = itemView.findViewById(R.id.place)
    }

    companion object
}
