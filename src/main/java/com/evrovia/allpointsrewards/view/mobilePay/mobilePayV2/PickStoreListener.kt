/*
 * Host callback that receives the picked store, transaction type and an optional pump number.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Store

interface PickStoreListener {
  fun onStorePicked(store: Store, type: PayTransactionType, pumpNumber: Int?)
}
