/*
 * A payment session id and token, as sent to GetTransactionResults.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class Transaction(@SerializedName("SessionID") val sessionId: String, @SerializedName("Token") val token: String)
