/*
 * Holds one barcode card's title, message, barcode payload, optional readable text and barcode
 * kind, and makes it Parcelable so it can travel in fragment arguments. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType

class BarcodeCard(
        title: String,
        val message: String,
        val barcode: String,
        val humanReadableBarcode: String?,
        val barcodeType: BarcodeType) : BaseCard(title), Parcelable {

    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            BarcodeType.values()[source.readInt()])

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeString(barcode)
        writeString(humanReadableBarcode)
        // Must stay the last value written, because the constructor reads the ordinal after the
        // four strings.
        writeInt(barcodeType.ordinal)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BarcodeCard> = object : Parcelable.Creator<BarcodeCard> {
            override fun createFromParcel(source: Parcel): BarcodeCard = BarcodeCard(source)
            override fun newArray(size: Int): Array<BarcodeCard?> = arrayOfNulls(size)
        }
    }
}
