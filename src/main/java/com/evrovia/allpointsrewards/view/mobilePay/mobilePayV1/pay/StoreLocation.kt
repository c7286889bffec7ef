/*
 * Parcelable record of a store result: name, address, a distance string, coordinates, store id and
 * code, plus the user's location at lookup time. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order, and CREATOR connects that constructor to Android's
 * unparceling.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

class StoreLocation(val placeName: String, val placeAddress: String,
                    val distance: String, val latitude: Double,
                    val longitude: Double, val storeId: String,
                    val storeCode: String, val userLocation: Location) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(placeName)
        dest.writeString(placeAddress)
        dest.writeString(distance)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeString(storeId)
        dest.writeString(storeCode)
        // The user's location is written last, so the constructor must read it last too.
        dest.writeParcelable(userLocation, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreLocation> = object : Parcelable.Creator<StoreLocation> {
            override fun createFromParcel(source: Parcel): StoreLocation = StoreLocation(source)
            override fun newArray(size: Int): Array<StoreLocation?> = arrayOfNulls(size)
        }
    }

    /**
     * Each !! throws if a null was written; the non-null properties written above rule that out
     * for data parcelled by this class.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readDouble(),
            source.readDouble(),
            source.readString()!!,
            source.readString()!!,
            source.readParcelable(StoreLocation::class.java.classLoader)!!
    )
}
