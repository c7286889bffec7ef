/*
 * Request body for setting a deal's favorite flag for a logged-in user.
 */
package com.evrovia.allpointsrewards.model

data class SetFavoriteBody(
        val DealId : String,
        val IsFavorite: String,
        val AppRetailerId: String?,
        val AuthKey  : String,
        val LoginId: String
        )
