/*
 * Request body for an event post; Key falls back to "InAppNotificationTapped" when omitted.
 */
package com.evrovia.allpointsrewards.model

data class EventsPostBody(
	val Key: String? = "InAppNotificationTapped",
	val InAppNotificationId: Double?,
	val Login_Id: Double?
)
