/*
 * Exposes the MyRewardsAdapter constructor as a function value taking an activity, a string and a
 * reward item.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.app.Activity

import com.evrovia.allpointsrewards.model.RewardItem

val MyRewardFragmentUpdateMyRewardsFactory: (Activity, String, RewardItem) -> MyRewardsAdapter =
        ::MyRewardsAdapter
