/*
 * Holds item-related analytics parameter keys, each exposed to Java as a static getter through
 * @JvmStatic.
 */
package com.evrovia.allpointsrewards.analytics

object ItemParams {
    @JvmStatic val itemDescription = "item_description"
    @JvmStatic val claimType = "claim_type"
    @JvmStatic val catalogId = "catalog_id"
    @JvmStatic val status = "status"
    @JvmStatic val barcodeNumber = "barcode_number"
}
