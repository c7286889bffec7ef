/*
 * A parcelable server response holding an info text and a list of RestrictedCategory items. Fields
 * are written and read in the order ErrorCode, ErrorMessage, InfoText, list.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

/**
 * ErrorCode and ErrorMessage come from OniErrorInterface. Every field may be null. Parcelable, as
 * ProfileData carries it.
 */
data class RestrictedCategoryResponse (
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val InfoText: String?,
    val RestrictedCategories: List<RestrictedCategory>?
) : OniErrorInterface, Parcelable {
    /**
     * The list is rebuilt with RestrictedCategory.CREATOR, matching writeTypedList in
     * writeToParcel, so each element goes through its own parcel layout and a null list comes back
     * as null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.createTypedArrayList(RestrictedCategory.CREATOR))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ErrorCode)
        dest.writeString(ErrorMessage)
        dest.writeString(InfoText)
        dest.writeTypedList(RestrictedCategories)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RestrictedCategoryResponse> = object : Parcelable.Creator<RestrictedCategoryResponse> {
            override fun createFromParcel(source: Parcel) = RestrictedCategoryResponse(source)
            override fun newArray(size: Int): Array<RestrictedCategoryResponse?> = arrayOfNulls(size)
        }
    }
}
