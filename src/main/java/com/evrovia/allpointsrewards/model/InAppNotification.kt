/*
 * Holds one in-app notification's display and routing fields as nullable, mutable strings,
 * compared by value across every field.
 */
package com.evrovia.allpointsrewards.model

data class InAppNotification (

    var Action: String?,

    var ColorCode: String?,

    var Count: String?,

    var EntityId: String?,

    var HeaderText: String?,

    var ImageIconUrl: String?,

    var InAppNotificationId: String?,

    var InfoText: String?,

    var RewardInfoId: String?,

    var NotificationType: String?,

    var Service: String?
)
