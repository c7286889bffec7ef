/*
 * Builds a ShakeDealFragment with the deal details stored in its arguments under "dealDetails",
 * the key onCreateView reads; Android keeps fragment arguments when it recreates the fragment.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.os.Bundle
import com.evrovia.allpointsrewards.model.DealDetailsResponse

object ShakeDealFragmentFactory {

    private val TAG = ShakeDealFragment::class.java.simpleName

    fun newInstance(dealDetails: DealDetailsResponse): ShakeDealFragment {
        val shakeFragment = ShakeDealFragment()
        val args = Bundle()
        args.putParcelable("dealDetails", dealDetails)
        shakeFragment.arguments = args
        return shakeFragment
    }
}
