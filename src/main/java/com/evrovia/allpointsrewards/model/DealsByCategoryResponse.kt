package com.evrovia.allpointsrewards.model

/**
 * Holds the deals returned for a category request
 */
data class DealsByCategoryResponse(
    override val ErrorCode: String? = null,
    override val ErrorMessage: String? = null,
    var Deals: List<DealDetailsResponse>? = null
) : OniErrorInterface
