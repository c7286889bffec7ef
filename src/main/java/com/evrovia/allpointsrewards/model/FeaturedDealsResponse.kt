/*
 * Holds a nullable list of featured deals plus error fields from OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

data class FeaturedDealsResponse(
	val Deals: List<DealDetailsResponse>?,
	override val ErrorCode: String?,
	override val ErrorMessage: String?
) : OniErrorInterface
