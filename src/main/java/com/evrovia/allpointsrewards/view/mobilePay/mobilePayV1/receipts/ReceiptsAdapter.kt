/*
 * Renders receipt line items as rows of a name and a currency-formatted price. View holders keep
 * each row's original typefaces, and binding switches only the last row to Roboto Medium. The
 * other rows are restored to their saved fonts, so recycled holders show the right style.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.haskellCaseEachWord
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.riiser.R

class ReceiptsAdapter(private val list: List<ReceiptLineItem>)
  : RecyclerView.Adapter<ReceiptsAdapter.ReceiptViewHolder>() {

  /**
   * Taken from the parent in onCreateViewHolder, which runs before any bind, so it is set by the
   * time onBindViewHolder loads fonts.
   */
  private lateinit var context: Context

  class ReceiptViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val nameView: TextView = v.findViewById(R.id.item)
    val priceView: TextView = v.findViewById(R.id.price)
    /**
     * The inflated fonts are saved per holder so a recycled holder can return to them after it has
     * shown the last row.
     */
    val nameTypeface = nameView.typeface
    val priceTypeface = priceView.typeface
  }
  override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
    val line = list[position]
    // result is unused; the shown name comes from haskellCaseEachWord below
    line.item.toLowerCase().capitalize()
    holder.nameView.text = haskellCaseEachWord(line.item)
    holder.priceView.text = line.price.formatMoney(line.currencyType)
    // Rows are recycled, so every non-last row must reset its typeface, or the medium font from
    // the last row would carry over.
    if (position == list.size - 1) {
      holder.nameView.typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
      holder.priceView.typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
    } else {
      holder.nameView.typeface = holder.nameTypeface
      holder.priceView.typeface = holder.priceTypeface
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
    context = parent.context
    val v = LayoutInflater.from(context)
        .inflate(R.layout.receipt_line_item, parent, false)

    return ReceiptViewHolder(v)
  }


  override fun getItemCount(): Int = list.size
}
