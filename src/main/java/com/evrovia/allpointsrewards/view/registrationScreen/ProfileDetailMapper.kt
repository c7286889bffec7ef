/*
 * Converts a ProfileDetailResponse into ProfileData as an RxJava mapping step. Text fields are
 * found by matching fixed label strings against ProfileDetailList, and restriction flags by
 * matching category names in RestrictedContents. LoyaltyRFId, AlertType and the error fields are
 * copied across unchanged.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import com.evrovia.allpointsrewards.model.ProfileDetailResponse
import com.evrovia.allpointsrewards.view.registrationScreen.util.ProfileData

import io.reactivex.functions.Function

/**
 * Turns label/value pairs and restriction categories into ProfileData; absent data gives defaults
 * rather than nulls.
 */
object ProfileDetailMapper : Function<ProfileDetailResponse, ProfileData> {
    override fun apply(response: ProfileDetailResponse): ProfileData = with(response) {
        val list = ProfileDetailList

        // Labels are compared exactly and case-sensitively, so "First Name" only matches that
        // exact text; when a label appears more than once, the first entry wins.
        val profileDetail = fun(field: String): String {
            return list?.firstOrNull {
                it.fieldLabel == field
            }?.fieldValue ?: ""
        }

        val restrictedCategoryList = RestrictedContents?.RestrictedCategories

        // A category counts as on only if the first entry with that exact name has IsRestricted
        // set; null entries never match, and a missing list or name gives false.
        val restrictionIsOn = fun(type: String): Boolean {
            return restrictedCategoryList?.firstOrNull {
                it?.Name == type
            }?.IsRestricted ?: false
        }

        ProfileData(
            email = profileDetail("Email"),
            firstName = profileDetail("First Name"),
            lastName = profileDetail("Last Name"),
            mobile = profileDetail("Mobile #"),
            birthday = profileDetail("Birthday"),
            gender = profileDetail("Gender"),
            address = profileDetail("Street"),
            zipCode = profileDetail("Zip Code"),
            country = profileDetail("Country"),
            alcohol = restrictionIsOn("Alcohol"),
            tobacco = restrictionIsOn("Tobacco"),
            lottery = restrictionIsOn("Lottery"),
            loyaltyRFId = LoyaltyRFId,
            alertType = AlertType,
            errorCode = ErrorCode,
            errorMessage = ErrorMessage
        )
    }
}
