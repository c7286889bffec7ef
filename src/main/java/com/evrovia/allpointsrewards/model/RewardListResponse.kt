package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * The reward lists by type (GetRewardListByPlaceId and the reward list screens).
 */
data class RewardListResponse(
        @SerializedName("ErrorCode") override val ErrorCode: String? = null,
        @SerializedName("ErrorMessage") override val ErrorMessage: String? = null,
        @SerializedName("RewardType") val rewardType: List<RewardsType>? = null
) : OniErrorInterface
