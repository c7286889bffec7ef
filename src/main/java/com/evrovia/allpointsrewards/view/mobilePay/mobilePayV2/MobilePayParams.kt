/*
 * Abstract parcelable holder bundling a location, a store, and two CardData values, a primary and
 * an alternate, for mobile pay.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

abstract class MobilePayParams(
    val location: Location,
    val store: Store,
    val cardData: CardData,
    val alternateCardData: CardData
): Parcelable {
}
