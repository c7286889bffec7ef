/*
 * Holds a feedback request body: a required Entity_Id, optional question answers, and form,
 * device, session and location details as strings.
 */
package com.evrovia.allpointsrewards.model

/**
 * FeedbackQuestionAnswers is an Array, so the generated equals and hashCode compare it by
 * reference.
 */
data class ConsumerFeedbackPostBody(
        val Entity_Id: String,
        val FeedbackQuestionAnswers: Array<FeedbackQuestionAnswer>?,
        val FeedbackFormType: String?,
        val AppRetailerId: String?,
        val AppVersion: String?,
        val AuthKey: String?,
        val DeviceId: String?,
        val Latitude: String?,
        val LoginId: String?,
        val Longitude: String?,
        val Miles: String?,
        val ModelNumber: String?,
        val OSVersion: String?,
        val OSType: String?
)
