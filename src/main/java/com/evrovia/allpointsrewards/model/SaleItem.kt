/*
 * Represents one sale line as a Parcelable: an amount, a description, and an optional price and
 * quantity. Amount goes through writeDouble and readDouble, which cannot carry null. Price and
 * Quantity go through writeValue and readValue, which write a type tag and so can carry null. The
 * constructor must read the fields in the order writeToParcel writes them.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class SaleItem(
    val Amount: Double,
    val Description: String,
    val Price: Double? = null,
    val Quantity: Double? = null
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readDouble(),
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double?
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(Amount)
        writeString(Description)
        writeValue(Price)
        writeValue(Quantity)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaleItem> = object : Parcelable.Creator<SaleItem> {
            override fun createFromParcel(source: Parcel): SaleItem = SaleItem(source)
            override fun newArray(size: Int): Array<SaleItem?> = arrayOfNulls(size)
        }
    }
}
