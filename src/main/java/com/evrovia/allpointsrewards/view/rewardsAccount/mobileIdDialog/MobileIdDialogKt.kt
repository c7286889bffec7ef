/*
 * Shows and removes the mobile ID screen as a fragment added over an activity's container. The
 * fragment is found again by a fixed tag. Showing adds it under a named back-stack entry, and
 * dismissing pops back to and including that entry, so both functions rely on the same two
 * constants.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.support.annotation.IdRes
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.view.logException

fun showMobileIdDialog(activity: AppCompatActivity, @IdRes containerViewId: Int) {
    val fragmentManager = activity.supportFragmentManager

    // The add is skipped when the feature is off or a fragment with the tag already exists, so
    // repeated calls never stack a second copy.
    if (activity.isMobileIdEnabled() && fragmentManager.findFragmentByTag(MOBILE_ID_FRAGMENT_TAG) == null) {
        try {
            fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(containerViewId, MobileIdScreenFragment.newInstance(), MOBILE_ID_FRAGMENT_TAG)
                .addToBackStack(MOBILE_ID_BACK_STACK_NAME)
                .commit()
        } catch (throwable: Throwable) {
            // Any failure during the transaction is logged and swallowed, and no screen is shown.
            logException(throwable)
        }
    }
}

// returns true if it was shown
fun dismissMobileIdDialog(activity: AppCompatActivity?): Boolean {
    val fragmentManager = activity?.supportFragmentManager

    // A null activity or an absent tag gives false; otherwise the result is true even if the pop
    // throws.
    return if (fragmentManager?.findFragmentByTag(MOBILE_ID_FRAGMENT_TAG) != null) {
        try {
            fragmentManager.popBackStack(MOBILE_ID_BACK_STACK_NAME,
                                         FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (throwable: Throwable) {
            logException(throwable)
        }
        true
    } else {
        false
    }
}

private const val MOBILE_ID_BACK_STACK_NAME = "mobile-id-back-stack-name"
private const val MOBILE_ID_FRAGMENT_TAG = "mobile-id-fragment"
