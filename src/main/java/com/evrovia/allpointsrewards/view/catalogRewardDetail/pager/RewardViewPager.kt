package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * The pager of a catalog reward's pictures (layout fragment_reward_detail).
 */
class RewardViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
