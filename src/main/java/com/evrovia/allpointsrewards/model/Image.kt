/*
 * Carries an image's label, type, url and remote key, and implements Parcelable so it can be
 * passed between Android components.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class Image (

    val label: String?,

    val type: String?,

    val url: String?,

    val remoteKey: String?

) : Parcelable {

    /**
     * Reads the four strings in the order writeToParcel writes them; changing either order would
     * put values into the wrong fields.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // With a null parcel, every write is skipped.
        parcel?.writeString(label)
        parcel?.writeString(type)
        parcel?.writeString(url)
        parcel?.writeString(remoteKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image {
                return Image(source)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }
}
