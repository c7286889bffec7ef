/*
 * Holds a deal card's title and its Deal, and writes both to a Parcel so the card can be passed as
 * fragment arguments.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.v2Service.Deal

class DealPageCard(title: String, val deal: Deal) : BaseCard(title), Parcelable {

    /**
     * Reads in the same order writeToParcel writes, title first and then the Deal; a null for
     * either throws.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readParcelable<Deal>(Deal::class.java.classLoader)!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeParcelable(deal, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DealPageCard> = object : Parcelable.Creator<DealPageCard> {
            override fun createFromParcel(source: Parcel): DealPageCard = DealPageCard(source)
            override fun newArray(size: Int): Array<DealPageCard?> = arrayOfNulls(size)
        }
    }
}
