/*
 * RxJava mapping step that turns a pair of cards into a triple by appending the Option of location
 * fixed at construction.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.functions.Function

/**
 * Adds the optional location to a pair of cards.
 */

internal class AttachLocationMapper(
    private val location: Option<Location>
) : Function<Pair<CardData, CardData>, Triple<CardData, CardData, Option<Location>>> {
    /**
     * Card order is kept, and every pair gets the same Option.
     */
    override fun apply(pair: Pair<CardData, CardData>) = Triple(pair.first, pair.second, location)
}
