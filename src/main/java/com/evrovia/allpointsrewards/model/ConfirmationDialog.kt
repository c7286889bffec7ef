/*
 * Holds a dialog's title and message so they can be passed inside a Parcel. writeToParcel writes
 * the title and then the message. The Parcel constructor reads them back in that same order, so
 * the two must be changed together.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class ConfirmationDialog(val title: String?, val message: String?) : Parcelable {
    constructor(source: Parcel) : this(source.readString(), source.readString())

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // If dest is null, nothing is written and no exception is raised.
        dest?.writeString(title)
        dest?.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConfirmationDialog> = object : Parcelable.Creator<ConfirmationDialog> {
            override fun createFromParcel(source: Parcel): ConfirmationDialog = ConfirmationDialog(source)

            override fun newArray(size: Int): Array<ConfirmationDialog?> = arrayOfNulls(size)
        }
    }
}
