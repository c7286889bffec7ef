/*
 * Request body for the delete-notification POST; only LoginId and AppRetailerId may be null.
 */
package com.evrovia.allpointsrewards.model

data class DeleteNotificationPostBody (
            val LoginId: String?,
            val OSType: String,
            val AppVersion: String,
            val AppRetailerId: String?,
            val DeviceId: String,
            val AuthKey: String,
            val InAppNotificationId: String

)
