package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * One picture ("RewardImages", url) or video ("RewardVideos", videoUniqueId) of a reward or deal.
 */
data class RewardContents(
        @SerializedName("ContentType") val contentType: String? = null,
        @SerializedName("Url") val url: String? = null,
        @SerializedName("VideoUniqueId") val videoUniqueId: String? = null
)
