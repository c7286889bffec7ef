/*
 * Callback for an action chosen on a merchant card, with its transaction type and an optional pump
 * number.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import com.evrovia.allpointsrewards.model.PayTransactionType

interface CardActionListener {
    fun onCardAction(
        card: MerchantPage,
        transactionType: PayTransactionType,
        pumpNumber: Int?
    )
}
