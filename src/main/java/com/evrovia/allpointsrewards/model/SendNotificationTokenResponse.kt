/*
 * Reply to the token registration call, with a nullable success flag and message.
 */
package com.evrovia.allpointsrewards.model

internal data class SendNotificationTokenResponse(
        val Success: Boolean?,
        val Message: String?
)
