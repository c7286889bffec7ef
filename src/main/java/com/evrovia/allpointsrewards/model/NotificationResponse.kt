/*
 * Holds a single nullable DebounceSeconds value, so readers must handle null.
 */
package com.evrovia.allpointsrewards.model

data class NotificationResponse(
    val DebounceSeconds: Long?
)
