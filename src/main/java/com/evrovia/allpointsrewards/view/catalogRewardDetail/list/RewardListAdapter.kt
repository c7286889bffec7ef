/*
 * Shows ListItem rows in a RecyclerView. Each row inflates list_item, and binding copies the
 * item's icon, title and detail into the holder's cached views and wires the row's tap to the
 * item's optional callback.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.list

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evrovia.riiser.R

class RewardListAdapter(private val context: Context, private val items: ArrayList<ListItem>) : RecyclerView.Adapter<RewardListAdapter.ItemViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false))
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    val item = items[position]
    // The drawable is looked up through the context given to the adapter, not through the parent
    // view's context.
    holder.icon.setImageDrawable(ContextCompat.getDrawable(context, item.imageResource))
    holder.title.text = item.title
    holder.detail.text = item.detail
    // A new listener is set on every bind, so a recycled row never keeps the previous item's
    // action. When the item has no callback, a tap does nothing.
    holder.listItem.setOnClickListener {
      item.clickListener?.invoke()
    }
  }

  /**
   * Finds the four child views once for each inflated row, so binding does not search the view
   * tree again.
   */
  class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val listItem: LinearLayout = itemView.findViewById(R.id.listItem)
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val title: TextView = itemView.findViewById(R.id.title)
    val detail: TextView = itemView.findViewById(R.id.detail)
  }
}
