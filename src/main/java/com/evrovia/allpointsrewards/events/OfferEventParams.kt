/*
 * Parameter names attached to offer events, each readable from Java as a static getter.
 */
package com.evrovia.allpointsrewards.events

object OfferEventParams {
    @JvmStatic val offerType = "Offer Type"
    @JvmStatic val offerId = "Offer ID"
    @JvmStatic val userGuid = "User GUID"
    @JvmStatic val errorText = "Error Text"
}
