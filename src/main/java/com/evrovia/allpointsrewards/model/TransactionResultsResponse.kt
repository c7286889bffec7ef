/*
 * The Gson shape of the GetTransactionResults answer: an error or a list of results, each wrapping
 * one fuel transaction with its sale items, store, date and ids.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class TransactionResultsResponse(
    @SerializedName("Error") val error: Error?,
    @SerializedName("Results") val results: List<TransactionResult>?
)

data class TransactionResult(@SerializedName("FuelTransactionResult") val fuelTransactionResult: FuelTransactionResult?)

/**
 * Gson fills these fields by reflection, so a missing key can leave even the non-null Strings
 * null.
 */
data class FuelTransactionResult(
    @SerializedName("SalesItems") val salesItems: ArrayList<SaleItem>?,
    @SerializedName("CurrencyType") val currencyType: String,
    @SerializedName("StoreID") val storeID: String,
    @SerializedName("TransactionDate") val transactionDate: String,
    @SerializedName("NPCApprovalCode") val npcApprovalCode: String?,
    @SerializedName("TransactionID") val transactionID: String?,
    @SerializedName("PumpID") val pumpID: Int?
)
