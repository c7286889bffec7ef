/*
 * Data holding Token and MerchantID strings with the StorePump they go with.
 */
package com.evrovia.allpointsrewards.model

data class ActivateStorePump(val Token: String, val Store: StorePump, val MerchantID: String)
