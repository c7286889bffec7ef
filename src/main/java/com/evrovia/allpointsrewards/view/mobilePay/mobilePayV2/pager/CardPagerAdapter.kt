/*
 * Turns a list of BaseCard values into one fragment per card for a ViewPager, choosing the
 * fragment type by each card's runtime class; more cards can be appended later.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class CardPagerAdapter(fm: FragmentManager, cards: List<BaseCard>) : FragmentPagerAdapter(fm) {

    private var fragments = cards.map { createFragment(it) }

    override fun getItem(position: Int): Fragment =
        fragments[position]

    override fun getCount(): Int =
        fragments.size

    /**
     * The when has no else branch, so a new BaseCard subtype needs its own branch here.
     */
    private fun createFragment(card: BaseCard): Fragment =
        when (card) {
            is MerchantPage -> StoreCardPagerFragment.newInstance(card)
            is CancelCardPage -> PumpCardFragment.newInstance(card)
            is DealPageCard -> DealCardFragment.newInstance(card)
            is BarcodeCard -> BarcodeCardFragment.newInstance(card)
            is MessageToken -> ReceiptPageFactory.create(card)
        }

    /**
     * Appends fragments for the new cards after the existing ones instead of replacing them, then
     * tells the pager its count changed.
     */
    fun updateCards(cards: List<BaseCard>) {
        fragments += cards.map { createFragment(it) }
        notifyDataSetChanged()
    }
}
