/*
 * Shows a list of SettingsItem rows in a RecyclerView, with one layout and holder for each item
 * subclass. getItemViewType maps each row's class to a number. onCreateViewHolder inflates the
 * layout for that number, and onBindViewHolder casts the holder and the row back to fill them in,
 * so these three mappings must stay in step. User input is written back into the rows' mutable
 * fields, so a recycled row shows the latest toggle state or choice when rebound.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evrovia.riiser.R

/**
 * context builds the selection dialog and looks up its strings; rows is only read by position.
 */
class SettingsAdapter(val context: Context, private val rows: List<SettingsItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val headerText: TextView = v.findViewById(R.id.header)
    }

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = v.findViewById(R.id.container)
        val text: TextView = v.findViewById(R.id.text)
    }

    class TwoLineItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = v.findViewById(R.id.container)
        val title: TextView = v.findViewById(R.id.title)
        val text: TextView = v.findViewById(R.id.text)
    }

    class ToggleItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: LinearLayout = v.findViewById(R.id.container)
        val title: TextView = v.findViewById(R.id.title)
        val text: TextView = v.findViewById(R.id.text)
        val toggle: SwitchCompat = v.findViewById(R.id.toggle)
    }

    class DialogSelectViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = v.findViewById(R.id.container)
        val title: TextView = v.findViewById(R.id.title)
        val text: TextView = v.findViewById(R.id.text)
    }

    class DividerViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int): Int {
        // The numbers are keys used only inside this adapter: a ToggleItem gives 3, which
        // onCreateViewHolder turns into the toggle layout and onBindViewHolder into
        // bindToggleItem.
        return when (rows[position]) {
            is TextItem -> 0
            is ButtonItem -> 1
            is TwoLineItem -> 2
            is ToggleItem -> 3
            is SelectionItem -> 4
            is SettingsSpacer -> 5
            else -> -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        0 -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_header, parent, false))
        1 -> ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_item, parent, false))
        2 -> TwoLineItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_two_line_item, parent, false))
        3 -> ToggleItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_two_line_item_with_toggle, parent, false))
        4 -> DialogSelectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_dialog_select_item, parent, false))
        5 -> DividerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.divider_item, parent, false))
        else -> null!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Spacer rows (type 5) have nothing to fill, so they match no branch.
        when (holder.itemViewType) {
            0 -> (holder as HeaderViewHolder).bindHeader(rows[position] as TextItem)
            1 -> (holder as ItemViewHolder).bindItem(rows[position] as ButtonItem)
            2 -> (holder as TwoLineItemViewHolder).bindTwoLineItem(rows[position] as TwoLineItem)
            3 -> (holder as ToggleItemViewHolder).bindToggleItem(rows[position] as ToggleItem)
            4 -> (holder as DialogSelectViewHolder).bindDialogSelect(rows[position] as SelectionItem, position)
        }
    }

    private fun HeaderViewHolder.bindHeader(item: TextItem) {
        headerText?.text = item.text
    }

    private fun ItemViewHolder.bindItem(item: ButtonItem) {
        text?.text = item.title
        container?.setOnClickListener { item.onClick?.invoke(it) }
    }

    private fun TwoLineItemViewHolder.bindTwoLineItem(item: TwoLineItem) {
        title?.text = item.title
        text?.text = item.text
        container?.setOnClickListener { item.onClick?.invoke(it) }
    }

    private fun ToggleItemViewHolder.bindToggleItem(item: ToggleItem) {
        title?.text = item.title
        text?.text = item.text
        // A recycled holder still carries the listener of the row it last showed, so setting
        // isChecked first would write this value into that other item and fire its callback.
        toggle?.setOnCheckedChangeListener(null)
        toggle?.isChecked = item.checked
        // A tap anywhere on the row flips the switch, which goes through the listener below just
        // like a direct tap.
        container?.setOnClickListener { toggle.isChecked = !toggle.isChecked }
        // Saving the new state on the item keeps it when the row is rebound; the callback receives
        // the whole row view, not the switch.
        toggle?.setOnCheckedChangeListener { _, isChecked ->
            item.checked = isChecked
            item.onCheckedChange?.invoke(itemView, item.checked)
        }
    }

    private fun DialogSelectViewHolder.bindDialogSelect(item: SelectionItem, position: Int) {
        title?.text = item.title
        // The displayed entry is the one whose position equals selectedIndex; the !! requires that
        // such an entry exists.
        val selected = item.entries.find { it.position == item.selectedIndex }!!
        text?.text = selected.text
        container?.setOnClickListener {
            // The dialog opens on the current entry, and the choice stays in this local until OK,
            // so Cancel or dismissing leaves the item unchanged.
            var selectedIndex = selected.position
            val items = item.entries.map { it.text }
            // Every selection row uses this same title resource, whatever the item holds.
            AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.select_distance_unit))
                    .setSingleChoiceItems(items.toTypedArray(), selected.position) { _, which ->
                        selectedIndex = which
                    }
                    .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                        item.onSelected?.invoke(itemView, item.entries.find { it.position == selectedIndex }!!)
                        // The lookup above compares `which`, an index into items, with entry
                        // positions, so it matches when each position equals its list index, such
                        // as 0, 1, 2; the choice is stored after the callback, and then only this
                        // row is redrawn.
                        item.selectedIndex = selectedIndex
                        notifyItemChanged(position)
                    }
                    .setNegativeButton(context.getString(R.string.cancel), null)
                    .show()
        }
    }
}
