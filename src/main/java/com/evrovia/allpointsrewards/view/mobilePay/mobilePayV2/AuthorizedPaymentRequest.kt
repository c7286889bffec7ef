/*
 * Carries a pair of authorization strings with the location, store and two cards kept by
 * MobilePayParams, and flattens the whole request into a Parcel so it can pass between Android
 * components. writeToParcel and the Parcel constructor must keep one field order: the
 * authorization pair, then location, store and the two cards.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * The authorization pair goes through writeSerializable, so it travels as a Java-serialized Pair
 * rather than as a Parcelable.
 */
class AuthorizedPaymentRequest(
  val authorization: Pair<String, String>,
  location: Location,
  store: Store,
  ziplineCard: CardData,
  mobileId: CardData
) : MobilePayParams(location, store, ziplineCard, mobileId), Parcelable {

  /**
   * Reads values in exactly the order writeToParcel wrote them; reordering either side would hand
   * values to the wrong parameters or break the cast.
   */
  constructor(source: Parcel) : this(
    source.readSerializable() as Pair<String, String>,
    source.readParcelable<Location>(Location::class.java.classLoader),
    source.readParcelable<Store>(Store::class.java.classLoader),
    source.readParcelable<CardData>(CardData::class.java.classLoader),
    source.readParcelable<CardData>(CardData::class.java.classLoader)
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeSerializable(authorization)
      writeParcelable(location, 0)
      writeParcelable(store, 0)
      writeParcelable(cardData, 0)
      writeParcelable(alternateCardData, 0)
    }
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<AuthorizedPaymentRequest> = object : Parcelable.Creator<AuthorizedPaymentRequest> {
      override fun createFromParcel(source: Parcel): AuthorizedPaymentRequest = AuthorizedPaymentRequest(source)
      override fun newArray(size: Int): Array<AuthorizedPaymentRequest?> = arrayOfNulls(size)
    }
  }
}
