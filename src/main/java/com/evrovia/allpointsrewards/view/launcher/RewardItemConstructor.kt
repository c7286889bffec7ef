/*
 * Builds a RewardProgramAdapter row from an activity and a reward summary, as a function object
 * that can be passed wherever a two-argument factory is expected.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity

import com.evrovia.allpointsrewards.model.RewardSummary

object RewardItemConstructor : (Activity, RewardSummary) -> RewardProgramAdapter {

    private fun createItem(p1: Activity, p2: RewardSummary): RewardProgramAdapter =
        RewardProgramAdapter(p1, p2)

    override fun invoke(p1: Activity, p2: RewardSummary): RewardProgramAdapter =
        createItem(p1, p2)
}
