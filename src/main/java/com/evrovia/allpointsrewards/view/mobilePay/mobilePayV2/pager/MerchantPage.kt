/*
 * Describes a merchant card: store identity, two address lines, coordinates, an enabled flag and
 * the transaction types it supports, all flattened into a Parcel field by field.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.PayTransactionType

class MerchantPage(title: String,
                   val id: String,
                   val name: String,
                   val addressLine1: String,
                   val addressLine2: String,
                   val latitude: Double,
                   val longitude: Double,
                   val enabled: Boolean,
                   val supportedTransactionTypes: List<PayTransactionType>) : BaseCard(title), Parcelable {

    /**
     * Fields come back in the order writeToParcel wrote them; any string read as null throws at
     * its !!.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readDouble(),
        source.readDouble(),
        1 == source.readInt(),
        ArrayList<PayTransactionType>().apply { source.readList(this as MutableList<Any?>, PayTransactionType::class.java.classLoader) }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(id)
        writeString(name)
        writeString(addressLine1)
        writeString(addressLine2)
        writeDouble(latitude)
        writeDouble(longitude)
        // A Boolean is stored as an Int, 1 for true and 0 for false, and the constructor treats
        // only 1 as true.
        writeInt((if (enabled) 1 else 0))
        // writeList records each element by its runtime type; the constructor reads them back into
        // a new ArrayList using the PayTransactionType class loader.
        writeList(supportedTransactionTypes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MerchantPage> = object : Parcelable.Creator<MerchantPage> {
            override fun createFromParcel(source: Parcel): MerchantPage = MerchantPage(source)
            override fun newArray(size: Int): Array<MerchantPage?> = arrayOfNulls(size)
        }
    }
}
