package com.evrovia.allpointsrewards.model

/**
 * A picture ("image", url) or video ("video", remoteKey is its video id) of a catalog reward.
 */
data class CatalogRewardMedia(val type: String? = null, val url: String? = null, val remoteKey: String? = null)
