/*
 * Reward details nested in a check-in response; every field may be null.
 */
package com.evrovia.allpointsrewards.model

data class CheckinRewardInfo(
    val ProgramRetailerId: String?,
    val ProgramRetailerName: String?,
    val RewardId: String?,
    val EarnedRewardId: String?
)
