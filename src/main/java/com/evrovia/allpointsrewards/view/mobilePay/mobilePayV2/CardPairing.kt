package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.functions.Function

/**
 * Pairs each emitted card with the given card.
 */
internal class CardPairing(private val card: CardData) : Function<CardData, Pair<CardData, CardData>> {
    /**
     * The emitted card comes first in the pair and the constructor card second.
     */
    override fun apply(it: CardData) = it to card
}
