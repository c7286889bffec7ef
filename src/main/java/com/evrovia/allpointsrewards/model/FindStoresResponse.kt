/*
 * Store search reply pairing a required Error value with a nullable list of Store entries.
 */
package com.evrovia.allpointsrewards.model

data class FindStoresResponse(
    val Error: Error,
    val Stores: List<Store>?
)
