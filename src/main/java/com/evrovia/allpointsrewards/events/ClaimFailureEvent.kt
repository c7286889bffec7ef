/*
 * Holds the analytics event name for a failed offer claim, exposed to Java statically.
 */
package com.evrovia.allpointsrewards.events

object ClaimFailureEvent {
    @JvmStatic val eventName = "Offer Claim Failure"
}
