package com.evrovia.allpointsrewards.model

/**
 * A web link listed under a catalog reward; type picks the icon ("language_blue", "info_outline_blue").
 */
data class CatalogRewardsLink(val type: String? = null, val url: String? = null, val label: String? = null)
