/*
 * Gson fills each nullable field from the claim reply, and the object crosses a Parcel as one JSON
 * string. Because barcodeItems is an Array, the generated equals compares it by reference.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The answer to a deal or catalog reward claim (api2, camelCase). Parcelled as its JSON.
 */
data class ClaimData(
        val title: String? = null,
        val description: String? = null,
        val image: CatalogRewardMedia? = null,
        val placeId: String? = null,
        val placeName: String? = null,
        val barcodeItems: Array<ClaimBarcodeItem?>? = null,
        val claimTimeMinutes: Int? = null,
        val cashierInstructions: String? = null,
        val details: RewardsDetails? = null,
        val serverTime: String? = null,
        val showCustomDialog: Boolean? = null,
        val confirmationDialog: ConfirmationDialog? = null
) : Parcelable {

    /**
     * Writes the whole claim, nested details and dialog included, as one string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ClaimData> {
            // Parses the one string written by writeToParcel, so the two must stay in step.
            override fun createFromParcel(source: Parcel): ClaimData = Gson().fromJson(source.readString(), ClaimData::class.java)
            override fun newArray(size: Int): Array<ClaimData?> = arrayOfNulls(size)
        }
    }
}
