/*
 * Each property takes its JSON key from SerializedName. The ErrorCode and ErrorMessage overrides
 * let OniErrorInterface callers check the reply for an error, and moreInfo and finePrint satisfy
 * DetailsRowInterface. Every field is nullable: a Boolean flag absent from the JSON is null, not
 * false, and Distance, Available, Latitude and Longitude stay as text. Because
 * dealDetailCategories is an Array, the generated equals and hashCode compare it by reference, so
 * two deals parsed from the same JSON differ. Parcelling goes through Gson JSON, so a property
 * added with a SerializedName key survives the trip without any change to the Parcel code.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * One deal as the deals services return it (lists and GetDealsDetails). Parcelled as its JSON.
 */
data class DealDetailsResponse(
        @SerializedName("ErrorCode") override val ErrorCode: String? = null,
        @SerializedName("ErrorMessage") override val ErrorMessage: String? = null,
        @SerializedName("DealId") val dealId: String? = null,
        @SerializedName("DealName") val dealName: String? = null,
        @SerializedName("DisplayName") val displayName: String? = null,
        @SerializedName("FeatureBox") val featureBox: String? = null,
        @SerializedName("ImageUrl") val imageUrl: String? = null,
        @SerializedName("Distance") val distance: String? = null,
        @SerializedName("DealType") val dealType: String? = null,
        @SerializedName("UserAction") val userAction: String? = null,
        @SerializedName("EndDate") val endDate: String? = null,
        @SerializedName("Available") val available: String? = null,
        @SerializedName("VariableButtonText") val variableButtonText: String? = null,
        @SerializedName("RedirectionUrl") val redirectionUrl: String? = null,
        @SerializedName("PartnerRetailerName") val partnerRetailerName: String? = null,
        @SerializedName("Latitude") val latitude: String? = null,
        @SerializedName("Longitude") val longitude: String? = null,
        @SerializedName("IsFavorite") val isFavorite: Boolean? = null,
        @SerializedName("CanShare") val canShare: Boolean? = null,
        @SerializedName("CanFavorite") val canFavorite: Boolean? = null,
        @SerializedName("IsParent") val isParent: Boolean? = null,
        @SerializedName("IsClaimable") val isClaimable: Boolean? = null,
        @SerializedName("IsOptedForSweeps") val isOptedForSweeps: Boolean? = null,
        @SerializedName("HasClaimButton") val hasClaimButton: Boolean? = null,
        @SerializedName("LoginRequired") val loginRequired: Boolean? = null,
        @SerializedName("MoreInfo") override val moreInfo: String? = null,
        @SerializedName("FinePrint") override val finePrint: String? = null,
        @SerializedName("DealContents") val dealContents: List<RewardContents?>? = null,
        @SerializedName("DealDetailCategories") val dealDetailCategories: Array<DetailCategories>? = null
) : OniErrorInterface, DetailsRowInterface, Parcelable {

    // Writes the whole deal as one string under its SerializedName keys, nested contents and
    // categories included, so the Parcel holds the same shape as the service JSON.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DealDetailsResponse> {
            // Parses the string written by writeToParcel with the same keys.
            override fun createFromParcel(source: Parcel): DealDetailsResponse = Gson().fromJson(source.readString(), DealDetailsResponse::class.java)
            override fun newArray(size: Int): Array<DealDetailsResponse?> = arrayOfNulls(size)
        }
    }
}
