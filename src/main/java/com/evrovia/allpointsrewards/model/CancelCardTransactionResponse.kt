/*
 * The reply to a card cancel request, holding only its Error.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class CancelCardTransactionResponse(@SerializedName("Error") val error: Error)
