/*
 * Holds the pay-at-pump and pay-in-store flags as a Realm object that can also be passed in a
 * Parcel.
 */
package com.evrovia.allpointsrewards.core.config

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

open class MobilePayFeatures(
        var payAtPump: Boolean = false,
        var payInStore: Boolean = false
) : RealmObject(), Parcelable {
    /**
     * Reads the flags in the same order that writeToParcel writes them, so the two must change
     * together; any int other than 1 reads as false.
     */
    constructor(source: Parcel) : this(
            1 == source.readInt(),
            1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt((if (payAtPump) 1 else 0))
        dest.writeInt((if (payInStore) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MobilePayFeatures> = object : Parcelable.Creator<MobilePayFeatures> {
            override fun createFromParcel(source: Parcel): MobilePayFeatures = MobilePayFeatures(source)
            override fun newArray(size: Int): Array<MobilePayFeatures?> = arrayOfNulls(size)
        }
    }
}
