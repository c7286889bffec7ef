/*
 * Mobile pay parameters made Parcelable, adding an integer id and a pair of authorization strings
 * so the request can pass between Android components. The secondary constructor reads fields in
 * the order writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * Parcelable [MobilePayParams] that also carries an id and an authorization pair.
 */
class MobilePayRequest(
        val id: Int,
        val authorization: Pair<String, String>,
        location: Location,
        store: Store,
        ziplineCard: CardData,
        mobileId: CardData
) : MobilePayParams(location = location,
        store = store,
        cardData = ziplineCard,
        alternateCardData = mobileId), Parcelable {
    /**
     * Reads must mirror writeToParcel: id, authorization, location, store, then the two cards.
     * Reordering either side corrupts the restored object.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readSerializable() as Pair<String, String>,
            source.readParcelable(Location::class.java.classLoader),
            source.readParcelable(Store::class.java.classLoader),
            source.readParcelable(CardData::class.java.classLoader),
            source.readParcelable(CardData::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeSerializable(authorization)
        writeParcelable(location, 0)
        writeParcelable(store, 0)
        writeParcelable(cardData, 0)
        writeParcelable(alternateCardData, 0)
        // Yields Unit so the with block matches writeToParcel's return type.
        Unit
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MobilePayRequest> = object : Parcelable.Creator<MobilePayRequest> {
            override fun createFromParcel(source: Parcel): MobilePayRequest = MobilePayRequest(source)
            override fun newArray(size: Int): Array<MobilePayRequest?> = arrayOfNulls(size)
        }
    }
}
