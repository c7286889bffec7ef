package com.evrovia.allpointsrewards.view.parentDeal

/**
 * Told which game the user picked in a parent deal.
 */
interface GameSelectionCallback {
    fun onGameSelected(gameType: String)
}
