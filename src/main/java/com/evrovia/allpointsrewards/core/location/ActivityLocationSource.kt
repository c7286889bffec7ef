/*
 * Exposes an Activity's LocationAccessRequester; requester defaults to locationMixin.
 */
package com.evrovia.allpointsrewards.core.location

interface ActivityLocationSource {

		val locationMixin: LocationAccessRequester
		val requester: LocationAccessRequester get() = locationMixin
}
