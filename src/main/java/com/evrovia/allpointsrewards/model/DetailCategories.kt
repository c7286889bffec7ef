/*
 * Carries a detail category's name, information, image URL and group id, and makes it Parcelable
 * so it can be passed in Intents or Bundles.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class DetailCategories(
                 val Name: String?,
                 val Information: String?,
                 val ImageUrl: String?,
                 val GroupId: String?):Parcelable {
    /**
     * Reads the four strings in the order writeToParcel writes them. Changing one order without
     * the other shifts every field.
     */
    constructor(source: Parcel) : this(
    source.readString(),//0
    source.readString(),//1
    source.readString(),//2
    source.readString())//3

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(Name)//0
        writeString(Information)//1
        writeString(ImageUrl)//2
        writeString(GroupId)//3
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DetailCategories> = object : Parcelable.Creator<DetailCategories> {
            override fun createFromParcel(source: Parcel): DetailCategories = DetailCategories(source)
            override fun newArray(size: Int): Array<DetailCategories?> = arrayOfNulls(size)
        }
    }
}
