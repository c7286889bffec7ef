/*
 * One feedback answer; the chosen option ids are carried together in a single String.
 */
package com.evrovia.allpointsrewards.model

data class FeedbackQuestionAnswer(
        val Comments: String?,
        val OptionIds: String?,
        val QuestionId: String?
)
