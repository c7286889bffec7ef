package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of CheckLogin. LoginStatus is the text "true" when the credentials match.
 */
data class CheckLoginResponse(
    @SerializedName("LoginStatus") val loginStatus: String?,
    @SerializedName("LoginID") val loginID: String?,
    @SerializedName("ConsumerId") val consumerId: String?,
    @SerializedName("Email") val email: String?,
    @SerializedName("Guid") val guid: String?,
    @SerializedName("FirstName") val firstName: String?
)
