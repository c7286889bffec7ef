package com.evrovia.allpointsrewards.model

/**
 * Answer of SetAttributes (a place's favourite flag).
 */
data class SetAttributesResponse(
        override val ErrorCode: String? = null,
        override val ErrorMessage: String? = null
) : OniErrorInterface
