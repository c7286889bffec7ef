/*
 * Hosts the reward detail and is opened through createIntent with a rewardId extra. On first
 * creation it adds CatalogRewardFragment2 and a CatalogRewardDetailFragment, then sets up the
 * toolbar and increments the feedback counter by 1. Menu items, back presses and the preference
 * listener go to MobileIdMenuHelper. Permission and activity results go to the
 * LocationAccessRequester, which the activity exposes as locationMixin.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.view.poppedBackStackSafely
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R

class RewardDetailActivity : MixpanelActivity(), ActivityLocationSource {
    companion object {
        fun createIntent(context: Context, rewardId: String): Intent {
            return Intent(context, RewardDetailActivity::class.java)
                .putExtra("rewardId", rewardId)
        }
    }

    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var toolbarMixin: ToolbarMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reward_detail)

        toolbarMixin = ToolbarMixin(this)
        mobileIdToolbarMixin = MobileIdMenuHelper(this)

        locationMixin = LocationAccessRequester(this)

        // On recreation the fragment manager restores both fragments, so adding them again would
        // create duplicates.
        if (savedInstanceState == null) {
            // CatalogRewardFragment looks up CatalogRewardFragment2 by tag in its onCreate, so
            // this must happen before that fragment is shown.
            showFragment(CatalogRewardFragment2())
            supportFragmentManager.beginTransaction()
                .add(R.id.reward_detail_fragment, CatalogRewardDetailFragment())
                .commit()
        }

        toolbarMixin.setupToolbar { setDisplayHomeAsUpEnabled(true) }

        FeedbackHelper.incrementFeedbackCounter(this, 1)
    }

    override fun onBackPressed() {
        // The default back handling runs only when both the mobile ID check and the safe
        // back-stack pop return false.
        if (!mobileIdToolbarMixin.isMobileIdShown(this) && !supportFragmentManager.poppedBackStackSafely) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        // The listener is registered only while the activity is resumed, and onPause removes it.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()

        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        mobileIdToolbarMixin.inflateMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The helper gets the first chance, and items it does not handle fall back to the default.
        return mobileIdToolbarMixin.onMenuItemSelected(item) || super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // As in onActivityResult, results go to locationMixin after the default handling.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
