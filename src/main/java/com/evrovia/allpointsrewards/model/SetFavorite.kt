/*
 * Response to a favorite update: a success flag plus optional message and error fields.
 */
package com.evrovia.allpointsrewards.model

data class SetFavorite(
        val Message: String?,
        val ErrorMessage: String?,
        val ErrorCode: String?,
        val Success: Boolean?
)
