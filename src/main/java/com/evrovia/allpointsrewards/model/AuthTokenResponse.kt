/*
 * Data holding Error, MerchantID, SessionID and Token; only PseudoCardNumber may be null.
 */
package com.evrovia.allpointsrewards.model

data class AuthTokenResponse(
        val Error: Error,
        val MerchantID: String,
        val SessionID: String,
        val Token: String,
        val PseudoCardNumber: PseudoCardNumber?)
