/*
 * Contract for one list row: its layout id, how to build its holder and how to fill that holder.
 */
package com.evrovia.allpointsrewards.view

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class RowDelegate {
    abstract fun getLayoutId(): Int
    abstract fun createViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun bindViewHolder(vh: RecyclerView.ViewHolder)
}
