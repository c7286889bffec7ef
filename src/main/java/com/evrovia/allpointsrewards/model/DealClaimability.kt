package com.evrovia.allpointsrewards.model

/**
 * Tells whether the device is within the radius of a store
 */
data class DealClaimability (
    override val ErrorCode: String? = null,
    override val ErrorMessage: String? = null,
    var IsDeviceWithinStoreRadius: Boolean? = false
) : OniErrorInterface
