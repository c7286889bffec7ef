package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * One group of a reward list: its type name (the section header) and its rewards.
 */
data class RewardsType(
        @SerializedName("TypeName") val typeName: String? = null,
        @SerializedName("RewardList") val rewardList: RewardList? = null
)

data class RewardList(@SerializedName("Reward") val reward: List<RewardDetails>? = null)
