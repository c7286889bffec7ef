/*
 * Holds one reward's fields as mutable properties that all default to null, so an instance can be
 * created empty and then filled in field by field.
 */
package com.evrovia.allpointsrewards.model

data class RewardItem(

    //Reward related fields
    var EarnedRewardId:String? = null,
    var RewardId: String? = null,
    var RewardOffer: String? = null,
    var RewardTitle: String? = null,
    var RewardTypeId: String? = null,
    var EarnStatus: String? = null,
    var EarnStatusMessage: String? = null,
    var RewardTypeName: String? = null,
    var RewardImage: String? = null,
    var LoyaltyConsumerId: String? = null,
    var Service: String? = null,

    )
