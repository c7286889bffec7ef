package com.evrovia.allpointsrewards.model

/**
 * ErrorCode and ErrorMessage come from OniErrorInterface. Every field may be null.
 */
data class RestrictedCategoryResponse (
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val InfoText: String?,
    val RestrictedCategories: List<RestrictedCategories>?
) : OniErrorInterface
