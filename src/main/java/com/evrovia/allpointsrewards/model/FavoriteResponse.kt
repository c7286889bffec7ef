/*
 * Result of a favorite action; every field is nullable, including the Success flag.
 */
package com.evrovia.allpointsrewards.model

data class FavoriteResponse(
	val Message: String?,
	val ErrorMessage: String?,
	val ErrorCode: String?,
	val Success: Boolean?
)
