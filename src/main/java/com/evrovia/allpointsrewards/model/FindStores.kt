/*
 * Store search request: a merchant id and a RangeMiles radius around the source coordinates.
 */
package com.evrovia.allpointsrewards.model

data class FindStores(
	val MerchantID: String,
	val RangeMiles: Double,
	val SourceLatitude: Double,
	val SourceLongitude: Double
)
