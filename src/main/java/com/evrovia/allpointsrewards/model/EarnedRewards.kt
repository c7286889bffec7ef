/*
 * Holds one earned reward; every field, including the expiry date string, is nullable.
 */
package com.evrovia.allpointsrewards.model

data class EarnedRewards(
            val RewardId: String?,
            val RewardEarnedId: String?,
            val RewardExpiryDate: String?,
            val RewardName: String?,
            val RetailerId: String?
)
