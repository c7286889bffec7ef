package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One master category of deals or places with the number of its entries.
 */
data class Categories(
        @SerializedName("CategoryId") val categoryId: String? = null,
        @SerializedName("CategoryName") val categoryName: String? = null,
        @SerializedName("Count") val count: Int = 0,
        @SerializedName("SubCategory") val subCategory: Boolean? = null
) : Serializable
