package com.evrovia.allpointsrewards.model

/**
 * A catalog reward with its items, as seen from the device's position (api2, camelCase).
 */
data class CatalogRewardsResponse(
        val id: String? = null,
        val title: String? = null,
        val description: String? = null,
        val status: String? = null,
        val expiration: String? = null,
        val pointsAccrued: Int? = null,
        val pointsAccruedMessage: String? = null,
        val closestPlaceDistanceInMiles: Double? = null,
        val withinClaimRadius: Boolean? = null,
        val media: Array<CatalogRewardMedia?>? = null,
        val links: Array<CatalogRewardsLink?>? = null,
        val rewardItems: List<CatalogRewardItem>? = null,
        val barcodeItem: CatalogBarcodeItem? = null
)

/**
 * The reward's own code; shown only when display is true, else availabilityMessage is shown.
 */
data class CatalogBarcodeItem(
        val description: String? = null,
        val type: String? = null,
        val value: String? = null,
        val availabilityMessage: String? = null,
        val display: Boolean? = null
)
