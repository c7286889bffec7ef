/*
 * Bundles an authorization pair and a pseudo card number with the location, store and two cards
 * kept by MobilePayParams, and makes the request Parcelable. The Parcel layout is authorization,
 * pseudo card number, location, store, then the two cards, and writeToParcel and the Parcel
 * constructor must agree on it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.PseudoCardNumber
import com.evrovia.allpointsrewards.model.Store

/**
 * authorization is private, so only this class reads it, and it travels serialized rather than
 * parceled.
 */
class PseudoCardPaymentRequest(
  private val authorization: Pair<String, String>,
  val pseudoCardNumber: PseudoCardNumber,
  location: Location,
  store: Store,
  ziplineCard: CardData,
  mobileId: CardData
) : MobilePayParams(location, store, ziplineCard, mobileId), Parcelable {

  constructor(source: Parcel) : this(
    source.readSerializable() as Pair<String, String>,
    source.readParcelable<PseudoCardNumber>(PseudoCardNumber::class.java.classLoader),
    source.readParcelable<Location>(Location::class.java.classLoader),
    source.readParcelable<Store>(Store::class.java.classLoader),
    source.readParcelable<CardData>(CardData::class.java.classLoader),
    source.readParcelable<CardData>(CardData::class.java.classLoader)
  )

  /**
   * Nested objects are written with flags 0, whatever flags the caller passes.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeSerializable(authorization)
      writeParcelable(pseudoCardNumber, 0)
      writeParcelable(location, 0)
      writeParcelable(store, 0)
      writeParcelable(cardData, 0)
      writeParcelable(alternateCardData, 0)
    }
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PseudoCardPaymentRequest> = object : Parcelable.Creator<PseudoCardPaymentRequest> {
      override fun createFromParcel(source: Parcel): PseudoCardPaymentRequest = PseudoCardPaymentRequest(source)
      override fun newArray(size: Int): Array<PseudoCardPaymentRequest?> = arrayOfNulls(size)
    }
  }
}
