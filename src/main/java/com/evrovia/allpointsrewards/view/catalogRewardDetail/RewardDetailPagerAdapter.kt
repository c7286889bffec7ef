/*
 * Feeds reward detail pages to a ViewPager from a stream of reward results. Each Right replaces
 * the id, location, claim-radius flag and item list, then triggers a page refresh. Left values
 * change nothing.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.model.CatalogRewardItem
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse

import io.reactivex.Observable

/**
 * View pager adapter for reward details
 */
class RewardDetailPagerAdapter(fm: FragmentManager, observable: Observable<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>) :
    FragmentPagerAdapter(fm) {

    private var rewardId: String? = null
    private var location: Location? = null
    private var withinClaimRadius: Boolean? = null
    private var rewardItems: List<CatalogRewardItem> = emptyList()

    /**
     * The subscription starts when the adapter is constructed; callers must dispose it.
     */
    val disposable = observable.subscribe { either ->
        when (either) {
            is Left -> {} // errors are ignored
            is Right -> {
                val (loc, response) = either.right
                location = loc
                rewardId = response.id
                withinClaimRadius = response.withinClaimRadius ?: false
                // When the response has no id the list is empty; otherwise items with a null id
                // are dropped.
                rewardItems = rewardId?.run {
                    response.rewardItems?.filter { it.id != null }
                } ?: emptyList()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The count stays zero until the first Right arrives. That is what keeps getItem's non-null
     * assertions from running while the fields are unset.
     */
    override fun getCount(): Int = rewardItems.size

    override fun getItem(position: Int): Fragment {
        val item = rewardItems[position]

        return CatalogRewardDetailFragment2.newInstance(
            item,
            rewardId!!,
            location!!,
            withinClaimRadius!!
        )
    }
}
