/*
 * A single priced line of a receipt, made Parcelable so a ReceiptItem can write its line items as
 * a typed list. The Parcel constructor reads item, price and currency in the same order
 * writeToParcel writes them, and both must change together.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class ReceiptLineItem(val item: String,
                           val price: Double,
                           val currencyType: String
): Parcelable {

    constructor(source: Parcel) : this(
            source.readString(),
            source.readDouble(),
            source.readString()
    )

    companion object ReceiptLineItemCompanion {
        @JvmField
        val CREATOR: Parcelable.Creator<ReceiptLineItem> = object : Parcelable.Creator<ReceiptLineItem> {
            override fun createFromParcel(source: Parcel): ReceiptLineItem = ReceiptLineItem(source)
            override fun newArray(size: Int): Array<ReceiptLineItem?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(item)
        writeDouble(price)
        writeString(currencyType)
    }

    override fun describeContents() = 0
}
