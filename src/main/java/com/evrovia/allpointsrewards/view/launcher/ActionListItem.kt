/*
 * Describes one tappable list row with an icon, a title and a detail line. It supplies the row
 * layout, a holder that looks up those three views once, and a binder that fills them and sends
 * clicks to onClick.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.riiser.R

class ActionListItem(
        private val context: Context,
        private val iconResId: Int,
        private val title: String,
        private val detail: String,
        val onClick: () -> Unit
) : RowDelegate() {
    override fun getLayoutId() = R.layout.list_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = ListItemHolder(view)

    /**
     * The holder must come from createViewHolder, or the cast fails. Rebinding a recycled holder
     * overwrites the icon, both texts and the click listener, so nothing from an earlier row
     * carries over.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) = with(holder as ListItemHolder) {
        iconView.setImageDrawable(ContextCompat.getDrawable(context, iconResId))
        titleView.text = title
        detailView.text = detail
        root.setOnClickListener { onClick() }
    }

    class ListItemHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val iconView = root.findViewById<ImageView>(R.id.icon)
        val titleView = root.findViewById<TextView>(R.id.title)
        val detailView = root.findViewById<TextView>(R.id.detail)
    }
}
