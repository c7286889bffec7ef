/*
 * Request body of GetTransactionResults: the sessions to look up.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class TransactionResults(@SerializedName("Transactions") val transactions: List<Transaction>)
