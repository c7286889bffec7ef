package com.evrovia.allpointsrewards.model

/**
 * Detailed data returned for GetDealsByPlaceID call
 */
class DealsResponse (
    override var ErrorCode: String? = null,
    override var ErrorMessage: String? = null,
    val Deals: List<DealDetailsResponse>? = null
) : OniErrorInterface
