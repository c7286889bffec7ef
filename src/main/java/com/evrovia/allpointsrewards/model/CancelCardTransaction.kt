/*
 * Holds the request to cancel a card transaction: session, token, store pump and merchant. Gson
 * uses the SerializedName keys for the JSON, and hand-written Parcelable code lets the object move
 * between Android components.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CancelCardTransaction(
    @SerializedName("SessionID") val sessionID: String,
    @SerializedName("Token") val token: String,
    @SerializedName("Store") val store: StorePump,
    @SerializedName("MerchantID") val merchantID: String
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; each !! throws if a value comes
     * back null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!, source.readString()!!,
        source.readParcelable<StorePump>(StorePump::class.java.classLoader)!!, source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(sessionID)
        writeString(token)
        // The nested StorePump writes itself with flags 0.
        writeParcelable(store, 0)
        writeString(merchantID)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelCardTransaction> = object : Parcelable.Creator<CancelCardTransaction> {
            override fun createFromParcel(source: Parcel): CancelCardTransaction = CancelCardTransaction(source)
            override fun newArray(size: Int): Array<CancelCardTransaction?> = arrayOfNulls(size)
        }
    }
}
