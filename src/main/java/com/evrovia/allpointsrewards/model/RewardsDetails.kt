/*
 * Holds reward details as a Parcelable: a nullable numeric id plus two texts. The Parcel
 * constructor must read the fields in the same order writeToParcel writes them, because a Parcel
 * is read back in sequence, and CREATOR builds each instance through that constructor.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

// The nullable extension, not Parcel's own readDouble()
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeDouble

data class RewardsDetails(val id: Double?, val moreInfo: String?, val finePrint : String?) : Parcelable {

    constructor(source: Parcel) : this(
            source.readNullableDouble(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // id is nullable, so this calls the imported writeDouble extension rather than Parcel's
        // own member, and it must stay paired with readNullableDouble in the constructor.
        dest.writeDouble(id)
        dest.writeString(moreInfo)
        dest.writeString(finePrint)
    }
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RewardsDetails> = object : Parcelable.Creator<RewardsDetails> {
            override fun createFromParcel(source: Parcel): RewardsDetails {
                return RewardsDetails(source)
            }

            override fun newArray(size: Int): Array<RewardsDetails?> {
                return arrayOfNulls(size)
            }
        }
    }

}
