/*
 * Each property takes its JSON key from SerializedName. The ErrorCode and ErrorMessage overrides
 * let OniErrorInterface callers detect a failed reply, and moreInfo and finePrint satisfy
 * DetailsRowInterface. Every field is nullable: Boolean flags absent from the JSON stay null, not
 * false, and coordinates and Distance stay as text. placeList and rewardDetailCategories are
 * Arrays, so the generated equals and hashCode compare them by reference, and two rewards parsed
 * from the same JSON differ. The object crosses a Parcel as its JSON text.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * One reward as GetRewardDetails and the reward lists return it. Parcelled as its JSON.
 */
data class RewardDetails(
        @SerializedName("ErrorCode") override val ErrorCode: String? = null,
        @SerializedName("ErrorMessage") override val ErrorMessage: String? = null,
        @SerializedName("RewardId") val rewardId: String? = null,
        @SerializedName("RewardTitle") val rewardTitle: String? = null,
        @SerializedName("RewardOffer") val rewardOffer: String? = null,
        @SerializedName("RewardImageURL") val rewardImageURL: String? = null,
        @SerializedName("RewardEarnedId") val rewardEarnedId: String? = null,
        @SerializedName("LoyaltyConsumerId") val loyaltyConsumerId: String? = null,
        @SerializedName("RewardSubType") val rewardSubType: String? = null,
        @SerializedName("InfoId") val infoId: String? = null,
        @SerializedName("RewardStausMessage") val rewardStausMessage: String? = null,
        @SerializedName("OutOfMessage") val outOfMessage: String? = null,
        @SerializedName("VariableButtonText") val variableButtonText: String? = null,
        @SerializedName("RewardExpiryDate") val rewardExpiryDate: String? = null,
        @SerializedName("Latitude") val latitude: String? = null,
        @SerializedName("Longitude") val longitude: String? = null,
        @SerializedName("Distance") val distance: String? = null,
        @SerializedName("IsClaimable") val isClaimable: Boolean? = null,
        @SerializedName("IsLoyaltyReward") val isLoyaltyReward: Boolean? = null,
        @SerializedName("PushToPrint") val pushToPrint: Boolean? = null,
        @SerializedName("IsDiscountable") val isDiscountable: Boolean? = null,
        @SerializedName("MoreInfo") override val moreInfo: String? = null,
        @SerializedName("FinePrint") override val finePrint: String? = null,
        @SerializedName("PlaceList") val placeList: Array<String>? = null,
        @SerializedName("RewardDetailCategories") val rewardDetailCategories: Array<DetailCategories>? = null,
        @SerializedName("RewardContents") val rewardContents: List<RewardContents?>? = null
) : OniErrorInterface, DetailsRowInterface, Parcelable {

    // Writes the whole reward as one string under its SerializedName keys, place list and contents
    // included.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RewardDetails> {
            // Parses the string written by writeToParcel, so a property added with a
            // SerializedName key survives the trip without any change here.
            override fun createFromParcel(source: Parcel): RewardDetails = Gson().fromJson(source.readString(), RewardDetails::class.java)
            // The framework fills this array of nulls.
            override fun newArray(size: Int): Array<RewardDetails?> = arrayOfNulls(size)
        }
    }
}
