/*
 * Reply to a reward summary request: the error fields declared by OniErrorInterface, default tags,
 * the summary list and two loyalty flags.
 */
package com.evrovia.allpointsrewards.model

import java.util.ArrayList

data class RewardSummaryResponse(
        override val ErrorCode: String?,
        override val ErrorMessage: String?,
        val DefaultTags: DefaultTags?,
        val RewardSummary: ArrayList<RewardSummary>?,
        val IsLoyaltyProgramPresent: Boolean?,
        val IsLoyaltyIDAdded: Boolean?) : OniErrorInterface
