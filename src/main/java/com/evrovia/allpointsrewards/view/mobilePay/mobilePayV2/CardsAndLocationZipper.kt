package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.model.CardData

/**
 * Combines the cards and the optional location into a pair.
 */
object CardsAndLocationZipper :
        (List<CardData>, Option<Location>) -> Pair<List<CardData>, Option<Location>> {
    /**
     * The cards come first in the pair. The location stays wrapped, so an absent location passes
     * through unchanged.
     */
    override fun invoke(cards: List<CardData>, optionalLocation: Option<Location>) =
            cards to optionalLocation
}
