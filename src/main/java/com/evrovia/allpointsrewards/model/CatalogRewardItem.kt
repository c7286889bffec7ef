/*
 * Gson fills every property from the backend JSON. Each property is nullable with a null default,
 * so a missing key stays null. The object crosses a Parcel as that same JSON text. Because media
 * is an Array, the generated equals compares it by reference.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * One item of a catalog reward. fulfillmentConfigType is "InStoreBarcode", "ExtFulfillment" or
 * "LoyaltyReward". Parcelled as its JSON.
 */
data class CatalogRewardItem(
        val id: String? = null,
        val title: String? = null,
        val description: String? = null,
        val availabilityMessage: String? = null,
        val pointsRequired: Double? = null,
        val pointsRequiredMessage: String? = null,
        val pointsNeeded: Double? = null,
        val pointsNeededMessage: String? = null,
        val unavailableMessage: String? = null,
        val isAvailable: Boolean? = null,
        val fulfillmentConfigType: String? = null,
        val claimTimeMinutes: Int? = null,
        val media: Array<CatalogRewardMedia?>? = null
) : Parcelable {

    /**
     * Serializes the whole item, media included, with a new Gson; flags are ignored.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CatalogRewardItem> {
            // Reads back the single string written above, so writeToParcel and this must stay in
            // step.
            override fun createFromParcel(source: Parcel): CatalogRewardItem = Gson().fromJson(source.readString(), CatalogRewardItem::class.java)
            // The framework fills this array of nulls.
            override fun newArray(size: Int): Array<CatalogRewardItem?> = arrayOfNulls(size)
        }
    }
}
