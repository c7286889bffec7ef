/*
 * Carries a consumer call's nullable error code, error message, success flag and message.
 */
package com.evrovia.allpointsrewards.model

data class ConsumerResponse(
        override val ErrorCode: String?,
        override val ErrorMessage: String?,
        override val Success: String?,
        override val Message: String?
) : OniSuccessFailInterface
