/*
 * A deal of a place, from the REST places service, passed between screens as a Parcelable.
 */
package com.evrovia.allpointsrewards.model.v2Service

import android.os.Parcel
import android.os.Parcelable

/**
 * isFavorite is not sent by the service; the screens set it from the favourites list.
 */
class Deal(val id: Int, val images: List<String>, var isFavorite: Boolean = false) : Parcelable {
    /**
     * Reads in writeToParcel's order. isFavorite travels as an int, 1 for true and 0 for false, so
     * a favourite mark set on screen survives the trip.
     */
    constructor(source: Parcel) : this(source.readInt(), source.createStringArrayList()!!, 1 == source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeStringList(images)
        writeInt(if (isFavorite) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Deal> = object : Parcelable.Creator<Deal> {
            override fun createFromParcel(source: Parcel): Deal = Deal(source)
            override fun newArray(size: Int): Array<Deal?> = arrayOfNulls(size)
        }
    }
}
