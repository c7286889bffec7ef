package com.evrovia.allpointsrewards.model

/**
 * One code shown on the claim screen; type is a BarcodeType text such as "EAN-13" or "PLU".
 */
data class ClaimBarcodeItem(
        val type: String? = null,
        val value: String? = null,
        val humanReadableValue: String? = null,
        val description: String? = null
)
