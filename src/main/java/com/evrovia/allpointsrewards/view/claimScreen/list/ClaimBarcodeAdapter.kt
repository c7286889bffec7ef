/*
 * Shows a list of claim barcodes in a RecyclerView and picks each row's layout from the item's
 * barcode type. getItemViewType resolves the item's type with BarcodeType.fromValue and returns
 * its ordinal, or -1 when there is none. onCreateViewHolder turns that ordinal back into a
 * barcode, PLU or empty holder. onBindViewHolder resolves the type again and fills the matching
 * holder: barcode rows are drawn by running BarcodeBitmapTask, and PLU rows are shown as formatted
 * text.
 */
package com.evrovia.allpointsrewards.view.claimScreen.list

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.model.ClaimBarcodeItem
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.riiser.R

class ClaimBarcodeAdapter(private val context: Context, private val items: Array<ClaimBarcodeItem>?)
  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // viewType is a BarcodeType ordinal from getItemViewType; -1 or any other value matches no
    // layout and gets an empty holder that shows nothing.
    return when (BarcodeType.values().getOrNull(viewType)) {
      BarcodeType.UPC, BarcodeType.EAN13, BarcodeType.GS1, BarcodeType.GTIN13, BarcodeType.GS1128GSRN, BarcodeType.CODE128, BarcodeType.QR ->
        BarcodeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.barcode_list_item, parent, false))
      BarcodeType.PLU -> {
        PluViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.plu_list_item, parent, false))
      }
      else -> object : RecyclerView.ViewHolder(View(parent.context)) {}
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // With a null array or a null element nothing is bound, and the row keeps whatever its views
    // already show.
    val item = items?.get(position) ?: return
    val type = BarcodeType.fromValue(item.type) ?: return
    when (type) {
      BarcodeType.UPC, BarcodeType.EAN13, BarcodeType.GS1, BarcodeType.GTIN13, BarcodeType.GS1128GSRN, BarcodeType.CODE128, BarcodeType.QR -> {
        // The cast holds because getItemViewType used the same fromValue lookup, so
        // onCreateViewHolder inflated barcode_list_item for this type.
        val barcode = holder as BarcodeViewHolder
        // Holders are recycled, so the visibility that an earlier failure switched is reset on
        // every bind.
        barcode.noBarcodeMessage.visibility = View.GONE
        barcode.barcodeNumber.visibility = View.VISIBLE
        BarcodeBitmapTask(
          imageView = barcode.barcodeImage,
          color = Color.BLACK,
          barcodeType = type,
          barcodeValue = item.value ?: "",
          onFailure = {
            // Draw a faint placeholder barcode and show the "no barcode" message instead of the number
            BarcodeBitmapTask(
              imageView = barcode.barcodeImage,
              color = Color.parseColor("#0D000000"),
              barcodeType = type,
              barcodeValue = "0000000000000",
              onFailure = null
            ).execute()
            barcode.noBarcodeMessage.visibility = View.VISIBLE
            barcode.barcodeNumber.visibility = View.GONE
          }).execute()
        // The human-readable value is preferred. The raw value is used only when that is null.
        barcode.barcodeNumber.text = item.humanReadableValue ?: item.value
        barcode.barcodeDescription.text = item.description
      }
      BarcodeType.PLU -> {
        val plu = holder as PluViewHolder
        plu.barcodeDescription.text = item.description
        // The PLU value is put into the plu_string resource rather than drawn as a barcode.
        plu.barcodeNumber.text = holder.itemView.context.getString(R.string.plu_string, item.value)
      }
    }
  }

  /**
   * A null array gives zero rows.
   */
  override fun getItemCount(): Int = items?.size ?: 0

  /**
   * The views are looked up once when the holder is made, not on every bind.
   */
  class BarcodeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val barcodeImage: ImageView = v.findViewById(R.id.barcode)
    val noBarcodeMessage: TextView = v.findViewById(R.id.noBarcodeMessage)
    val barcodeNumber: TextView = v.findViewById(R.id.barcodeNumber)
    val barcodeDescription: TextView = v.findViewById(R.id.barcodeDescription)
  }

  class PluViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val barcodeNumber: TextView = v.findViewById(R.id.barcodeNumber)
    val barcodeDescription: TextView = v.findViewById(R.id.barcodeDescription)
  }

  /**
   * getOrNull turns an out-of-range position into -1 as well. For example, an item whose type
   * resolves to PLU returns PLU.ordinal, and onCreateViewHolder maps that back to PluViewHolder.
   */
  override fun getItemViewType(position: Int) = BarcodeType.fromValue(items?.getOrNull(position)?.type)?.ordinal ?: -1

}
