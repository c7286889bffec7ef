/*
 * Maps each card link state to the icon, label string, color and message string used to display
 * it, and finds a state by name without regard to case.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import com.evrovia.riiser.R

/**
 * Card Status enum, used to represent key fact about display of status
 */
enum class CardStatus(val iconRes: Int, val labelRes: Int, val colorRes: Int, val messageRes: Int) {
    /**
     * ACTIVE and FAILED use the same string for label and message, while NONE and PENDING use
     * different ones.
     */
    ACTIVE(R.drawable.ic_check_circle_black_24dp, R.string.this_card_is_linked, R.color.light_green_500, R.string.this_card_is_linked),
    NONE(R.drawable.ic_add_circle_black_24dp, R.string.this_card_is_unlinked, R.color.gray_500, R.string.link_your_card),
    FAILED(R.drawable.ic_error_black_24dp, R.string.error_colon_card_not_linked, R.color.red_500, R.string.error_colon_card_not_linked),
    PENDING(R.drawable.ic_watch_later, R.string.pending_status, R.color.amber_500, R.string.status_pending_with_ellipsis);

    companion object Lookup {
        /**
         * Returns null when name is null or matches no constant; for example, "pending" and
         * "PENDING" both give PENDING.
         */
        fun findByName(name: String?): CardStatus? {
            return CardStatus.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }
}
