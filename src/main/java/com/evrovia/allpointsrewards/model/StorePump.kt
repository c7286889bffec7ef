/*
 * A pump at a store, read from JSON by Gson and passed between screens as a Parcelable.
 * writeToParcel and the Parcel constructor that CREATOR calls handle the pump id, store id and
 * store code in the same order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class StorePump(
    @SerializedName("PumpID") val pumpID: Int,
    @SerializedName("StoreID") val storeID: String,
    @SerializedName("StoreCode") val storeCode: String
) : Parcelable {
    /**
     * The order must match writeToParcel, and a null string throws here.
     */
    constructor(source: Parcel) : this(source.readInt(), source.readString()!!, source.readString()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(pumpID)
        writeString(storeID)
        writeString(storeCode)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StorePump> = object : Parcelable.Creator<StorePump> {
            override fun createFromParcel(source: Parcel): StorePump = StorePump(source)
            override fun newArray(size: Int): Array<StorePump?> = arrayOfNulls(size)
        }
    }
}
