/*
 * Supplies a list row that shows a fixed title and description in the info_list_item layout.
 * createViewHolder looks up both text views once, and bindViewHolder copies the two strings into
 * them.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.riiser.R

class InfoItem(private val title: String, private val description: String) : RowDelegate() {
    override fun getLayoutId() = R.layout.info_list_item

    class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val descriptionView: TextView = view.findViewById(R.id.description)
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return InfoViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) = holder.let {
        // Assumes the holder was made by this item's createViewHolder, because any other holder
        // type throws ClassCastException here.
        val castedHolder = holder as InfoViewHolder
        castedHolder.titleView.text = title
        castedHolder.descriptionView.text = description
    }
}
