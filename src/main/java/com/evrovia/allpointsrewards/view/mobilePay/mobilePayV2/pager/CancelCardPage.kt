/*
 * Carries a cancel-card page's title, message, pump id and CancelCardTransaction, and flattens
 * them into a Parcel so the page can travel in a Bundle, as the pager fragments' arguments do.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CancelCardTransaction

class CancelCardPage(title: String, val message: String, val pumpId: Int, val cancelPump: CancelCardTransaction) : BaseCard(title), Parcelable {
    /**
     * Reads the fields in the exact order writeToParcel writes them; the !! on each string and on
     * the transaction throws if a null was written.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readParcelable<CancelCardTransaction>(CancelCardTransaction::class.java.classLoader)!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeInt(pumpId)
        writeParcelable(cancelPump, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelCardPage> = object : Parcelable.Creator<CancelCardPage> {
            override fun createFromParcel(source: Parcel): CancelCardPage = CancelCardPage(source)
            override fun newArray(size: Int): Array<CancelCardPage?> = arrayOfNulls(size)
        }
    }
}
