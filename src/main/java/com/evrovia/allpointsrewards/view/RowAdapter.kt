/*
 * Adapter that lets each RowDelegate in a fixed list supply its own layout, holder and binding.
 * The first time getItemViewType sees a delegate class, it gives that class a new view type and
 * remembers that delegate. onCreateViewHolder then asks the remembered delegate for the layout and
 * holder, so all delegates of one class share them, while binding goes to the delegate at each
 * position.
 */
package com.evrovia.allpointsrewards.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class RowAdapter(private val rows: List<RowDelegate>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectedViewType = 0
    private val viewTypes: MutableMap<Class<*>, Int> = mutableMapOf()
    private val rowsByType: MutableMap<Int, RowDelegate> = mutableMapOf()

    override fun onBindViewHolder(cell: RecyclerView.ViewHolder, position: Int) {
        rows[position].bindViewHolder(cell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types come only from getItemViewType, so this map already holds an entry for the
        // requested type.
        val row = rowsByType[viewType]!!

        val converterView = LayoutInflater.from(parent.context)
            .inflate(row.getLayoutId(), parent, false)

        return row.createViewHolder(converterView)
    }

    // each row class gets its own view type, assigned on first use
    override fun getItemViewType(position: Int): Int {
        val row = rows[position]
        val clazz = row.javaClass!!

        return viewTypes[clazz] ?: run {
            val type = selectedViewType++
            viewTypes[javaClass] = type
            rowsByType[type] = row
            viewTypes[clazz] = type
            type
        }
    }

    override fun getItemCount(): Int = rows.size
}
