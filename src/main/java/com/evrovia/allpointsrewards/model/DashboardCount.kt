package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * One dashboard tile: its count, label, key (also the tile's drawable name) and the id it opens.
 */
data class DashboardCount(
        @SerializedName("Count") val count: String?,
        @SerializedName("Text") val text: String?,
        @SerializedName("Key") val key: String?,
        @SerializedName("NavigationId") val navigationId: String?
)
