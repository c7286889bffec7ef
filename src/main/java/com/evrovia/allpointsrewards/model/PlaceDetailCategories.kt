/*
 * Four nullable strings made Parcelable by hand: writeToParcel writes them in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class PlaceDetailCategories(
        val Name: String?, val Information: String?, val ImageUrl: String?, val GroupId: String?) : Parcelable {

    /**
     * The read order must match writeToParcel exactly, or values land in the wrong fields without
     * any error.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Name)
        dest.writeString(Information)
        dest.writeString(ImageUrl)
        dest.writeString(GroupId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceDetailCategories> = object : Parcelable.Creator<PlaceDetailCategories> {
            override fun createFromParcel(source: Parcel): PlaceDetailCategories = PlaceDetailCategories(source)
            override fun newArray(size: Int): Array<PlaceDetailCategories?> = arrayOfNulls(size)
        }
    }
}
