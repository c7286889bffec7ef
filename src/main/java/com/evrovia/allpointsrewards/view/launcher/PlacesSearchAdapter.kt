/*
 * Supplies one RecyclerView row through RowDelegate: it names the layout, wraps views in a holder,
 * and fills them with the icon and text given at construction. Taps on the row container flow out
 * as the clicks stream.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.riiser.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * PlacesSearchAdapter - Row of the places search list showing an icon and a description, reporting taps
 */
class PlacesSearchAdapter(

  private val searchIcon: Drawable,

  private val description: String
): RowDelegate() {

  /**
   * A PublishSubject delivers only taps made after a subscriber attaches; earlier taps are lost.
   */
  private val clickSubject = PublishSubject.create<Unit>()!!

  val clicks: Observable<Unit> = clickSubject


  override fun getLayoutId() = R.layout.places_search_list_item


  override fun createViewHolder(view: View): RecyclerView.ViewHolder = PlaceSearchHolder(view)


  override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
    val holder = holder as PlaceSearchHolder

    // The listener is set again on each bind, so a recycled view reports to this row's subject.
    holder.containerView.setOnClickListener { clickSubject.onNext(Unit) }

    holder.iconView.setImageDrawable(searchIcon)

    holder.descriptionView.text = description
  }


  class PlaceSearchHolder(view: View): RecyclerView.ViewHolder(view) {
    /**
     * These non-null assertions throw if the layout lacks any of the three ids.
     */
    val containerView: View = view.findViewById<View>(R.id.container)!!

    val iconView: ImageView = view.findViewById<ImageView>(R.id.search_icon)!!

    val descriptionView: TextView = view.findViewById<TextView>(R.id.description)!!
  }
}
