package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * The master categories of deals or places (GetMasterCategories).
 */
data class MasterCategoriesResponse(
        override val ErrorCode: String? = null,
        override val ErrorMessage: String? = null,
        @SerializedName("MasterCategory") val masterCategory: List<Categories>? = null
) : OniErrorInterface
