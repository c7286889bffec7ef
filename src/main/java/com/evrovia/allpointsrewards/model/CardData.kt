package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * One reward card of the user as the cards endpoint returns it; the field names are the JSON keys.
 * It travels in a Parcel as its JSON text.
 */
data class CardData(
    val description: String?,
    val mediaUrl: String?,
    val cardType: String?,
    val number: String?,
    val rawNumber: String?,
    val signupUrl: String?,
    val link: CardLink?,
    val status: CardStatusData?,
    val barcode: CardBarcode?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardData> = object : Parcelable.Creator<CardData> {
            override fun createFromParcel(source: Parcel): CardData = Gson().fromJson(source.readString(), CardData::class.java)
            override fun newArray(size: Int): Array<CardData?> = arrayOfNulls(size)
        }
    }
}

data class CardLink(val label: String?, val url: String?)

/**
 * type is a CardStatus name (ACTIVE, NONE, FAILED, PENDING); text and url give more information.
 */
data class CardStatusData(val type: String?, val text: String?, val url: String?)

data class CardBarcode(val type: String?, val value: String?, val humanReadableValue: String?)
