/*
 * Holds a nullable list of favorite deals plus error fields from OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

data class FavoriteDealsResponse(
	val Deals: List<DealDetailsResponse>?,
	override val ErrorCode: String?,
	override val ErrorMessage: String?
) : OniErrorInterface
