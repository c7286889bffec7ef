/*
 * Holds the reply to a profile-detail request: the error code and message that OniErrorInterface
 * requires, consumer identifiers, a loyalty-program flag, terms text, restricted contents and a
 * list of profile details.
 */
package com.evrovia.allpointsrewards.model

import java.util.ArrayList

/**
 * Every property is nullable, so readers must handle absent values. The last three are var and can
 * be replaced after the object is built.
 */
data class ProfileDetailResponse(override val ErrorCode: String?,
                                 override val ErrorMessage: String?,
                                 val AlertType: String?,
                                 val LoyaltyRFId: String?,
                                 val LoginId: String?,
                                 val ConsumerId: String?,
                                 val IsLoyaltyProgramPresent: Boolean?,
                                 var TermsAndConditionText: String?,
                                 var RestrictedContents: RestrictedCategoryResponse?,
                                 var ProfileDetailList: ArrayList<ProfileDetails>?)
    : OniErrorInterface
