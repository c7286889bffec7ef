/*
 * A store found by the mobile pay store search, read from JSON by Gson and passed between screens
 * as a Parcelable. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor that CREATOR calls reads them back in that same order, so the two must change
 * together.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Store(
    @SerializedName("StoreID") val storeID: String,
    @SerializedName("StoreCode") val storeCode: String,
    @SerializedName("StoreName") val storeName: String,
    @SerializedName("Street") val street: String,
    @SerializedName("City") val city: String,
    @SerializedName("State") val state: String,
    @SerializedName("Zip") val zip: String,
    @SerializedName("DistanceMiles") val distanceMiles: Double,
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("MerchantID") val merchantID: String,
    @SerializedName("POS") val pos: Int,
    @SerializedName("SupportedTransactionTypes") val supportedTransactionTypes: List<PayTransactionType>
) : Parcelable {
    /**
     * Reads in writeToParcel's order: seven strings, three doubles, the merchant id, the POS
     * number, then the type names. Each !! throws if a string that was written was null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!,
        source.readString()!!, source.readString()!!, source.readString()!!,
        source.readDouble(), source.readDouble(), source.readDouble(), source.readString()!!, source.readInt(),
        source.createStringArrayList()!!.map { PayTransactionType.valueOf(it) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        listOf(storeID, storeCode, storeName, street, city, state, zip).forEach { writeString(it) }
        writeDouble(distanceMiles)
        writeDouble(latitude)
        writeDouble(longitude)
        writeString(merchantID)
        writeInt(pos)
        // The enum travels as its names. The constructor maps each one back with valueOf, which
        // throws IllegalArgumentException for a name the enum no longer has.
        writeStringList(supportedTransactionTypes.map { it.name })
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Store> = object : Parcelable.Creator<Store> {
            override fun createFromParcel(source: Parcel): Store = Store(source)
            override fun newArray(size: Int): Array<Store?> = arrayOfNulls(size)
        }
    }
}

/**
 * The store's point-of-sale system, or null for a number Pos doesn't list.
 */
fun Store.getPosName(): Pos? = Pos.byType(pos)
