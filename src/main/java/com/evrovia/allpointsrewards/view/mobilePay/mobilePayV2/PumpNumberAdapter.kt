/*
 * Shows a header followed by one button per pump in a RecyclerView, tracks which pump is selected
 * and reports a new choice through pumpNumberSelected. Position 0 is always the header, so button
 * positions equal pump numbers, and getItemViewType, getItemCount and onBindViewHolder all depend
 * on that offset.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.evrovia.riiser.R

/**
 * selectedPump is the adapter's only mutable state; if it starts outside 1 to pumpCount, no button
 * is highlighted until one is tapped.
 */
class PumpNumberAdapter(
  private val pumpCount: Int,
  private var selectedPump: Int,
  private val pumpNumberSelected: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      TYPE_HEADER -> HeaderViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.choose_pump_header, parent, false)
      )
      TYPE_PUMP_BUTTON -> PumpButtonViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.pump_number, parent, false)
      )
      else -> null!!
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder.itemViewType) {
      TYPE_HEADER -> bindHeader(holder as? HeaderViewHolder)
      TYPE_PUMP_BUTTON -> bindPumpButton(holder as? PumpButtonViewHolder, position) // the header takes position 0, so the position is the pump number
    }
  }

  private fun bindHeader(holder: HeaderViewHolder?) {
    holder?.run {
      headerText.text = holder.itemView.context.getString(R.string.select_pump_number_with_colon)
    }
  }

  /**
   * The selected button gets isSelected and white text; every other button gets black_54 text, so
   * recycled rows never keep a stale highlight.
   */
  private fun bindPumpButton(holder: PumpButtonViewHolder?, pumpNumber: Int) {
    holder?.run {
      val pumpButton = holder.pumpButton

      if (selectedPump == pumpNumber) {
        pumpButton.isSelected = true
        with(pumpButton) {
          setTextColor(ContextCompat.getColor(context, R.color.white))
        }
      } else {
        pumpButton.isSelected = false
        with(pumpButton) {
          setTextColor(ContextCompat.getColor(context, R.color.black_54))
        }
      }

      pumpButton.text = "$pumpNumber"

      // Tapping the already selected pump does nothing; otherwise the new number is stored, every
      // row is rebound so the old button loses its highlight, and only then does the callback
      // fire.
      pumpButton.setOnClickListener {
        if (selectedPump != pumpNumber) {
          selectedPump = pumpNumber
          notifyDataSetChanged()
          pumpNumberSelected(pumpNumber)
        }
      }
    }
  }

  /**
   * One extra row for the header: pumpCount 8 gives 9 rows, with positions 1 to 8 showing pumps 1
   * to 8.
   */
  override fun getItemCount(): Int = pumpCount + 1

  override fun getItemViewType(position: Int): Int {
    return if (position == 0) {
      TYPE_HEADER
    } else {
      TYPE_PUMP_BUTTON
    }
  }

  class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val headerText: TextView = v.findViewById(R.id.pump_header)
  }

  class PumpButtonViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val pumpButton: Button = v.findViewById(R.id.pump_number)
  }

  companion object {
    private const val TYPE_HEADER = 0
    private const val TYPE_PUMP_BUTTON = 1
  }
}
