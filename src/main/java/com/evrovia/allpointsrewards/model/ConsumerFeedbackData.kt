package com.evrovia.allpointsrewards.model

/**
 * Consumer feedback data.
 */
data class ConsumerFeedbackData(
    val Message: String?,
    val ErrorMessage: String?,
    val ErrorCode: String?,
    val Success: Boolean?
)
