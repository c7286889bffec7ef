/*
 * Holds one receipt for display: its place, time, total, text and optional line items, plus an
 * isExpanded flag for the UI. It is Parcelable so it can travel in intents or bundles. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, so adding a field
 * means changing both together.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class ReceiptItem(val placeName: String,
                       val placeAddress: String,
                       val dateTime: String,
                       val total: Double?,
                       val currencyType: String,
                       val receiptText: String,
                       val receiptLineItems: List<ReceiptLineItem>? = null,
                       var isExpanded: Boolean = false
                    ) : Parcelable {

    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readValue(Double::class.java.classLoader) as Double?,
            source.readString(),
            source.readString(),
            source.createTypedArrayList(ReceiptLineItem.CREATOR),
            1 == source.readInt()
    )

    companion object ReceiptItemCompanion {
        @JvmField
        val CREATOR: Parcelable.Creator<ReceiptItem> = object : Parcelable.Creator<ReceiptItem> {
            override fun createFromParcel(source: Parcel): ReceiptItem = ReceiptItem(source)
            override fun newArray(size: Int): Array<ReceiptItem?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(placeName)
        writeString(placeAddress)
        writeString(dateTime)
        writeValue(total)
        writeString(currencyType)
        writeString(receiptText)
        writeTypedList(receiptLineItems)
        // The flag is written as 1 or 0 and restored by comparing with 1.
        writeInt(if (isExpanded) 1 else 0)
    }

    override fun describeContents() = 0
}
