/*
 * Carries a payment request's authorization pair alongside the MobilePayParams values, so it can
 * pass between Android components as a Parcelable.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

class MobilePayData(val authorization: Pair<String, String>,
                    location: Location,
                    store: Store,
                    ziplineCard: CardData,
                    mobileId: CardData): MobilePayParams(location, store, ziplineCard, mobileId), Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; the fourth and fifth values become
     * ziplineCard and mobileId, matching cardData and alternateCardData on write.
     */
    constructor(source: Parcel) : this(
            source.readSerializable() as Pair<String, String>,
            source.readParcelable<Location>(Location::class.java.classLoader),
            source.readParcelable<Store>(Store::class.java.classLoader),
            source.readParcelable<CardData>(CardData::class.java.classLoader),
            source.readParcelable<CardData>(CardData::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // kotlin.Pair is Serializable, so the authorization pair goes through Java serialization
        // rather than as a Parcelable.
        writeSerializable(authorization)
        writeParcelable(location, 0)
        writeParcelable(store, 0)
        writeParcelable(cardData, 0)
        writeParcelable(alternateCardData, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MobilePayData> = object : Parcelable.Creator<MobilePayData> {
            override fun createFromParcel(source: Parcel): MobilePayData = MobilePayData(source)
            override fun newArray(size: Int): Array<MobilePayData?> = arrayOfNulls(size)
        }
    }
}
