/*
 * Response holding a nullable RewardItem list, plus the ErrorCode and ErrorMessage fields that
 * OniErrorInterface requires.
 */
package com.evrovia.allpointsrewards.model

data class MyRewardResponse(val RewardItems: List<RewardItem>?,
                            override val ErrorCode: String?,
                            override val ErrorMessage: String?) : OniErrorInterface
