/*
 * Holds fixed label strings sent as event property values to Mixpanel analytics. @JvmStatic
 * exposes each one as a static getter, so Java callers can read it without going through INSTANCE.
 */
package com.evrovia.allpointsrewards.core.mixpanel

object EventValues {
    @JvmStatic val rewardOffer = "Reward Offer"
    @JvmStatic val dealOffer = "Deal Offer"
    @JvmStatic val placeDetail = "Place Detail"
    @JvmStatic val dashboard = "Dashboard"
    @JvmStatic val deal = "Deal"
    @JvmStatic val reward = "Reward"
    @JvmStatic val catalogReward = "Catalog Reward"
    @JvmStatic val gameDeal = "Game Deal"
    @JvmStatic val sweepstakesDeal = "Sweepstakes Deal"
    private const val app = "App"
    @JvmStatic val android = "Android"
    @JvmStatic val inStoreBarcode = "In-store Barcode"
    @JvmStatic val externalFulfilment = "External Fulfilment"
    @JvmStatic val loyaltyReward = "Loyalty Reward"
}
