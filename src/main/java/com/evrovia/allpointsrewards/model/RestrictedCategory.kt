/*
 * A parcelable restricted-category model. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, CategoryId, Name, IsRestricted, and CREATOR lets Android rebuild an
 * instance from a Parcel.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readBoolean as readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeBoolean as writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeDouble as writeNullableDouble

/**
 * Parcelable model. Every field is nullable, including the wrapped Double and Boolean; all default
 * to null, so a request can build one empty and set its fields.
 */
data class RestrictedCategory (
    var CategoryId: Double? = null,
    var Name: String? = null,
    var IsRestricted: Boolean? = null
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes; changing one side alone shifts every later field.
     */
    constructor(source: Parcel) : this(
        source.readNullableDouble(),
        source.readString(),
        source.readNullableBoolean()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The imported writeDouble and writeBoolean helpers are used under nullable aliases,
        // paired with readNullableDouble and readBoolean in the constructor.
        dest.writeNullableDouble(CategoryId)
        dest.writeString(Name)
        dest.writeNullableBoolean(IsRestricted)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RestrictedCategory> = object : Parcelable.Creator<RestrictedCategory> {
            override fun createFromParcel(source: Parcel): RestrictedCategory {
                return RestrictedCategory(source)
            }

            // Array slots start as null.
            override fun newArray(size: Int): Array<RestrictedCategory?> {
                return arrayOfNulls(size)
            }
        }
    }
}
