/*
 * Holds a user's profile fields, plus an error code and message, as one immutable value that can
 * pass through Android Parcels. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order. This is how CREATOR rebuilds an instance. The
 * three nullable booleans travel as single bytes, so they survive the round trip only as true or
 * false.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.os.Parcel
import android.os.Parcelable

data class ProfileData(val email: String?
                       , val firstName: String?
                       , val lastName: String?
                       , val mobile: String?
                       , val birthday: String?
                       , val gender: String?
                       , val address: String?
                       , val zipCode: String?
                       , val country: String?
                       , val alcohol: Boolean?
                       , val tobacco: Boolean?
                       , val lottery: Boolean?
                       , val loyaltyRFId: String?
                       , val alertType: String?
                       , val errorCode: String?
                       , val errorMessage: String?) : Parcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which the Android Parcelable machinery
         * looks up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileData> = object : Parcelable.Creator<ProfileData> {
            override fun createFromParcel(source: Parcel): ProfileData = ProfileData(source)
            override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
        }
    }

    /**
     * The reads must match writeToParcel one for one: 9 strings, 3 bytes, then 4 strings.
     * Reordering either side shifts every later field.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readByte() == 1.toByte(),
            source.readByte() == 1.toByte(),
            source.readByte() == 1.toByte(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(email)
        writeString(firstName)
        writeString(lastName)
        writeString(mobile)
        writeString(birthday)
        writeString(gender)
        writeString(address)
        writeString(zipCode)
        writeString(country)
        // Both null and false are written as 0, keeping each flag to exactly one byte.
        writeByte((if (alcohol == true) 1 else 0).toByte())
        writeByte((if (tobacco == true) 1 else 0).toByte())
        writeByte((if (lottery == true) 1 else 0).toByte())
        writeString(loyaltyRFId)
        writeString(alertType)
        writeString(errorCode)
        writeString(errorMessage)
    }
}
