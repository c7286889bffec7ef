package com.evrovia.allpointsrewards.view.registrationScreen

import com.evrovia.allpointsrewards.model.ProfileDetailResponse
import com.evrovia.allpointsrewards.view.registrationScreen.util.ProfileData2

import io.reactivex.functions.Function

/**
 * Turns label/value pairs and restriction categories into ProfileData2; absent data gives defaults
 * rather than nulls.
 */
object ProfileDetailMapper : Function<ProfileDetailResponse, ProfileData2> {
    override fun apply(response: ProfileDetailResponse): ProfileData2 = with(response) {
        val list = profileDetailList

        // A missing list or label yields an empty string; with duplicate labels the first one
        // wins.
        val profileDetail = fun(field: String): String {
            return list?.firstOrNull {
                it.fieldLabel == field
            }?.fieldValue ?: ""
        }

        val restrictedCategoryList = restrictedContents?.restrictedCategories

        // A missing list, category or flag reads as false, meaning not restricted.
        val restrictionIsOn = fun(type: String): Boolean {
            return restrictedCategoryList?.firstOrNull {
                it?.name == type
            }?.isRestricted ?: false
        }

        // Labels must match the response text exactly, including case and the "#" in "Mobile #".
        ProfileData2(
            email = profileDetail("Email"),
            firstName = profileDetail("First Name"),
            lastName = profileDetail("Last Name"),
            mobileNumber = profileDetail("Mobile #"),
            birthday = profileDetail("Birthday"),
            gender = profileDetail("Gender"),
            address = profileDetail("Street"),
            zipCode = profileDetail("Zip Code"),
            country = profileDetail("Country"),
            masterAlc = restrictionIsOn("Alcohol"),
            masterTobacco = restrictionIsOn("Tobacco"),
            masterLottory = restrictionIsOn("Lottery"),
            loyaltyRFId = loyaltyRFId,
            notificationType = alertType,
            replyCode = errorCode,
            replyDesc = errorMessage
        )
    }
}
