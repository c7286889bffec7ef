/*
 * RxJava mapping function that binds two cards fixed at construction to each emitted Location,
 * giving one triple per emission.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.functions.Function

/**
 * Combines the two cards with an emitted location.
 */

internal class CardsWithLocation(
    private val ziplineCard: CardData,
    private val mobileId: CardData
) : Function<Location, Triple<CardData, CardData, Location>> {
    /**
     * Order is zipline card, mobile id card, then location.
     */
    override fun apply(location: Location) = Triple(ziplineCard, mobileId, location)
}
