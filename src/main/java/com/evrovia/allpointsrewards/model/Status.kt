/*
 * Holds a text, url and type string, and implements Parcelable so instances can be written to and
 * rebuilt from an Android Parcel.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class Status(val text:String?,
                  val url: String?,
                  val type: String?) : Parcelable {
    /**
     * Reads the strings in the order writeToParcel writes them (text, url, type), so reordering
     * either side swaps the fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(text)
        writeString(url)
        writeString(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Status> = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel): Status = Status(source)
            override fun newArray(size: Int): Array<Status?> = arrayOfNulls(size)
        }
    }
}
