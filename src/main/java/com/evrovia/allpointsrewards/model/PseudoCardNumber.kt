/*
 * Pairs a card number with an Int barcode format and flattens both into a Parcel in a fixed order,
 * Int then String. The Parcel constructor reads them back in that same order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class PseudoCardNumber(val BarCodeFormat: Int,
                            val CardNumber: String):Parcelable{
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(BarCodeFormat)
        writeString(CardNumber)
    }

    /**
     * Zero means the parcelled contents hold no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PseudoCardNumber> = object : Parcelable.Creator<PseudoCardNumber> {
            override fun createFromParcel(source: Parcel): PseudoCardNumber = PseudoCardNumber(source)
            override fun newArray(size: Int): Array<PseudoCardNumber?> = arrayOfNulls(size)
        }
    }

}
