/*
 * A geocoding result that crosses a Parcel as a typed array of AddressComponent, through the
 * readTypedArray and writeTypedArray extensions.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readTypedArray
import com.evrovia.allpointsrewards.view.writeTypedArray

/** One geocoding result: its address components. **/
data class Result(val address_components: Array<AddressComponent?>?) : Parcelable {
    /**
     * Reads with AddressComponent.CREATOR, so the element type must match what writeToParcel
     * writes.
     */
    constructor(source: Parcel) : this(source.readTypedArray(AddressComponent.CREATOR))

    /**
     * Writes address_components as a typed array; flags are not passed on.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeTypedArray(address_components)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Result> = object : Parcelable.Creator<Result> {
            override fun createFromParcel(source: Parcel): Result = Result(source)
            override fun newArray(size: Int): Array<Result?> = arrayOfNulls(size)
        }
    }
}
