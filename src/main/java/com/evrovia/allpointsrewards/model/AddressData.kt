/*
 * Geocoding response of a results array and a status string that can travel through a Parcel;
 * results are written first, then status, and the Parcel constructor reads them in that order,
 * rebuilding each Result via Result.CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readTypedArray
import com.evrovia.allpointsrewards.view.writeTypedArray

/**
 * As a data class with an Array property, equals and hashCode compare results by array reference,
 * not by contents.
 */
data class AddressData(
        val results: Array<Result?>?,
        val status: String?
) : Parcelable {
    constructor(source: Parcel) : this(
            source.readTypedArray(Result.CREATOR),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeTypedArray(results)
        writeString(status)
    }

    /**
     * 0 flags that the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressData> = object : Parcelable.Creator<AddressData> {
            override fun createFromParcel(source: Parcel): AddressData = AddressData(source)
            override fun newArray(size: Int): Array<AddressData?> = arrayOfNulls(size)
        }
    }
}
