/*
 * Creates a RewardListFragment whose arguments carry the retailer id under "AppRetailerId", the
 * key the fragment reads for its request and adapter.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.os.Bundle

object RewardListFragmentFactory {

    fun newInstance(appRetailerId: String?): RewardListFragment {
        val fragment = RewardListFragment()

        val bundle = Bundle().apply {
            putString("AppRetailerId", appRetailerId)
        }

        fragment.arguments = bundle

        return fragment
    }
}
