/*
 * Bare view holder the adapter returns for a view type it does not recognize, wrapping a blank
 * View.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class EmptyHolder(
        private val group: ViewGroup,
        itemView: View) : RecyclerView.ViewHolder(itemView)
