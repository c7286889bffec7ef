/*
 * A Parcelable error record that pairs a numeric ID with a message, so it can be passed between
 * Android components.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class Error(  val ID: Int,
                    val Message: String): Parcelable {
    /**
     * Reads the int and then the string, matching the order used in writeToParcel.
     */
    constructor(source: Parcel) : this(
    source.readInt(),
    source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            dest.writeInt(ID)
            dest.writeString(Message)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Error> = object : Parcelable.Creator<Error> {
            override fun createFromParcel(source:Parcel): Error = Error(source)
            // Builds typed arrays whose slots all start as null.
            override fun newArray(size: Int): Array<Error?> = arrayOfNulls(size)
        }
    }


}
