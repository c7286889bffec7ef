/*
 * Carries one labelled profile field with its group id and sort order, and flattens it into a
 * Parcel so it can pass between Android components. CREATOR rebuilds it through the Parcel
 * constructor.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeDouble as writeNullableDouble

data class ProfileItem(val GroupId: Double?,
                       val HeaderTitle: String?,
                       val SortOrder: Double?,
                       val FieldLabel: String?,
                       val FieldValue: String?):Parcelable{
    /**
     * Reads values in the same order that writeToParcel writes them: group, title, sort order,
     * label, then value. Reordering either side shifts every later field onto the wrong property.
     */
    constructor(source: Parcel) : this(
        source.readNullableDouble(),
        source.readString(),
        source.readNullableDouble(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Uses the imported nullable-double helper so that a null GroupId or SortOrder can be
        // written and read back by readNullableDouble.
        writeNullableDouble(GroupId)
        writeString(HeaderTitle)
        writeNullableDouble(SortOrder)
        writeString(FieldLabel)
        writeString(FieldValue)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileItem> = object : Parcelable.Creator<ProfileItem> {
            override fun createFromParcel(source: Parcel): ProfileItem = ProfileItem(source)
            override fun newArray(size: Int): Array<ProfileItem?> = arrayOfNulls(size)
        }
    }
}
