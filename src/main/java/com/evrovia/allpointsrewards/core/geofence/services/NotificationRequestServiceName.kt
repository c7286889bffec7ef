/*
 * Holds NotificationRequestService's simple class name as a tag string.
 */
package com.evrovia.allpointsrewards.core.geofence.services

object NotificationRequestServiceName {

		val TAG = NotificationRequestService::class.java.simpleName
}
