/*
 * Geocoding address component that can travel through a Parcel: writeToParcel writes long_name,
 * short_name, then types, and the Parcel constructor reads them back in that same order, with
 * CREATOR as the entry point Android uses to rebuild instances.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
// aliased so that Parcel's own writeArray member does not shadow the extension
import com.evrovia.allpointsrewards.view.writeArray as writeStringArray

/** Address component of a geocoding result. **/
data class AddressComponent(
        val long_name: String?,
        val short_name: String?,
        val types: Array<String?>?) : Parcelable {
    /**
     * types is read as an Int count followed by that many readValue calls; a negative count gives
     * a null array, and any value that is not a String becomes a null element; e.g. count 2 reads
     * two values.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readInt().let { size ->
                if (size >= 0) Array<String?>(size) { index -> source.readValue(String::class.java.classLoader) as? String }
                else null
            }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(long_name)
        writeString(short_name)
        writeStringArray(types)
    }

    /**
     * 0 flags that the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressComponent> = object : Parcelable.Creator<AddressComponent> {
            override fun createFromParcel(source: Parcel): AddressComponent = AddressComponent(source)
            override fun newArray(size: Int): Array<AddressComponent?> = arrayOfNulls(size)
        }
    }
}
