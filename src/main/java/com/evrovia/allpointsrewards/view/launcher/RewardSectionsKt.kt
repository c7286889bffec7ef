/*
 * Flattens a reward list response into one RowAdapter for this activity.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import com.evrovia.allpointsrewards.functional.bindFirstTwo
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardsType
import com.evrovia.allpointsrewards.view.RowAdapter

// Each reward type becomes an optional header row followed by one row per reward.
fun Activity.buildRewardSections(
        rewardTypesResponse: RewardListResponse,
        key: String?
) = RowAdapter(
        (rewardTypesResponse.rewardType?.toList() ?: emptyList<RewardsType>()).flatMap { rewardsType ->
            (rewardsType.typeName?.let {
                listOf(SeeAllRewardItem(it))
            } ?: emptyList<SeeAllRewardItem>()) + (rewardsType.rewardList?.reward?.toList()
                    ?: emptyList<RewardDetails>()).map(bindFirstTwo(::RewardsAdapter, this, key))
        }
)
