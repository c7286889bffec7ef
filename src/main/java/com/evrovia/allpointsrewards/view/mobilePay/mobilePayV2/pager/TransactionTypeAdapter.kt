/*
 * Shows one RadioButton per item, checked according to the item's own isSelected flag, so the
 * selection lives in the list. A click marks only the clicked item as selected and rebinds every
 * row so the others uncheck. It then reports the type, by which time the flags are already
 * updated.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.RadioButton
import com.evrovia.allpointsrewards.model.PayTransactionType

/**
 * One radio row per transaction type; choosing one selects it alone and reports its type.
 */
class TransactionTypeAdapter(
    private val items: List<Item>,
    private val onTypeSelected: (PayTransactionType) -> Unit
) : RecyclerView.Adapter<TransactionTypeAdapter.TypeHolder>() {

    class TypeHolder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TypeHolder(RadioButton(parent.context))

    override fun onBindViewHolder(holder: TypeHolder, position: Int) {
        val item = items[position]
        holder.button.text = item.transactionType.text
        holder.button.isChecked = item.isSelected
        holder.button.setOnClickListener {
            // Items are compared by identity, so an equal item elsewhere in the list stays
            // unselected.
            items.forEach { it.isSelected = it === item }
            notifyDataSetChanged()
            onTypeSelected(item.transactionType)
        }
    }

    override fun getItemCount() = items.size
}
