/*
 * Carries a title, message and token as a Parcelable card, with the title handed to BaseCard. The
 * Parcel constructor reads the three strings in the order writeToParcel writes them, and CREATOR
 * lets Android rebuild the object from a parcel.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Parcel
import android.os.Parcelable

class MessageToken(title: String, val message: String, val token: String) : BaseCard(title), Parcelable {
    /**
     * The read order must match writeToParcel exactly. A null string in the parcel fails at the !!
     * with an exception.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeString(token)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageToken> = object : Parcelable.Creator<MessageToken> {
            override fun createFromParcel(source: Parcel): MessageToken = MessageToken(source)
            override fun newArray(size: Int): Array<MessageToken?> = arrayOfNulls(size)
        }
    }
}
