/*
 * Holds the location, store and two cards kept by MobilePayParams and lets them travel as a
 * Parcelable, with no authorization data.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

class PaymentRequest(
  location: Location,
  store: Store,
  ziplineCard: CardData,
  mobileId: CardData
) : MobilePayParams(location, store, ziplineCard, mobileId), Parcelable {

  /**
   * Reads in the order writeToParcel writes: location, store, then the two cards; both cards are
   * CardData, so swapping their order would not fail but would silently exchange them.
   */
  constructor(source: Parcel) : this(
    source.readParcelable<Location>(Location::class.java.classLoader),
    source.readParcelable<Store>(Store::class.java.classLoader),
    source.readParcelable<CardData>(CardData::class.java.classLoader),
    source.readParcelable<CardData>(CardData::class.java.classLoader)
  )

  /**
   * The flags argument is not passed on, and each nested object is written with flags 0.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeParcelable(location, 0)
      writeParcelable(store, 0)
      writeParcelable(cardData, 0)
      writeParcelable(alternateCardData, 0)
    }
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PaymentRequest> = object : Parcelable.Creator<PaymentRequest> {
      override fun createFromParcel(source: Parcel): PaymentRequest = PaymentRequest(source)
      override fun newArray(size: Int): Array<PaymentRequest?> = arrayOfNulls(size)
    }
  }
}
