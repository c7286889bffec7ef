/*
 * Profile payload that Android can flatten into a Parcel and rebuild from one. writeToParcel
 * writes the eleven properties in declaration order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Nullable numbers and booleans, the ProfileItem
 * array and the nested restricted-content object are written through extensions imported from the
 * view package rather than Parcel's own members.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

// Aliased so the nullable-aware helpers are used instead of Parcel's own members
import com.evrovia.allpointsrewards.view.readBoolean as readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.readTypedArray
import com.evrovia.allpointsrewards.view.writeBoolean
import com.evrovia.allpointsrewards.view.writeDouble
import com.evrovia.allpointsrewards.view.writeParcelable
import com.evrovia.allpointsrewards.view.writeTypedArray

data class ProfileData(
        val ProfileDetailList: Array<ProfileItem>?,
        val TermsAndConditionText: String?,
        val LoyaltyRFId: String?,
        val AlertType: String?,
        val ConsumerId: Double?,
        val LoginId: Double?,
        val RestrictedContents: RestrictedCategoryResponse?,
        val ErrorCode: Double?,
        val ErrorMessage: String?,
        val IsLoyaltyProgramPresent: Boolean?,
        val Guid: String?
) : Parcelable {

    /**
     * Each read must match the write at the same position in writeToParcel; inserting or
     * reordering a field on one side only shifts every later value into the wrong property.
     */
    constructor(source: Parcel) : this(
            source.readTypedArray(ProfileItem.CREATOR),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readNullableDouble(),
            source.readNullableDouble(),
            source.readParcelable<RestrictedCategoryResponse>(RestrictedCategoryResponse::class.java.classLoader),
            source.readNullableDouble(),
            source.readString(),
            source.readNullableBoolean(),
            source.readString()
    )

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedArray(ProfileDetailList)
        dest.writeString(TermsAndConditionText)
        dest.writeString(LoyaltyRFId)
        dest.writeString(AlertType)
        // Double? values use the imported writeDouble, matched by readNullableDouble when reading.
        dest.writeDouble(ConsumerId)
        dest.writeDouble(LoginId)
        // Read back with RestrictedCategoryResponse's class loader so its type resolves.
        dest.writeParcelable(RestrictedContents)
        dest.writeDouble(ErrorCode)
        dest.writeString(ErrorMessage)
        dest.writeBoolean(IsLoyaltyProgramPresent)
        dest.writeString(Guid)
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, which the Android framework requires on every
         * Parcelable to recreate instances.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileData> = object : Parcelable.Creator<ProfileData> {
            override fun createFromParcel(source: Parcel): ProfileData = ProfileData(source)
            override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
        }
    }
}
