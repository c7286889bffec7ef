/*
 * Shows the rewards area as two tabs, the signed-in user's rewards and all rewards, with drawer
 * navigation. onCreate builds the navigation, tab pager, reward-id and mobile-id menu helpers and
 * the location requester, and the later lifecycle callbacks forward to them. onStart refreshes the
 * sidebar and the tab adapter, and onStop saves the tab position. Menu, back, permission and
 * activity-result events pass through the helpers in a fixed order. Both tabs filter by
 * retailerId, which is read from the launching intent.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.poppedBackStackSafely
import com.evrovia.allpointsrewards.view.memoize
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.fragment.RewardListFragmentFactory
import com.evrovia.allpointsrewards.view.fragment.newInstance
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R

class RewardListActivity : MixpanelActivity(),
    ActivityLocationSource {

    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var navigationMixin: LauncherNavigation
    private lateinit var tabActivityMixin: TabPagerMixin
    private lateinit var rewardIdToolbarMixin: RewardIdMenuHelper
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_activity)
        navigationMixin = LauncherNavigation(this@RewardListActivity)
        tabActivityMixin = TabPagerMixin(this@RewardListActivity)
        rewardIdToolbarMixin = RewardIdMenuHelper()
        mobileIdToolbarMixin = MobileIdMenuHelper(this@RewardListActivity)
        // The local val shadows the property, so the also block is what stores it in the lateinit
        // locationMixin; the result and permission callbacks read that property and would throw if
        // it had never been set.
        val locationMixin = LocationAccessRequester(this)
        locationMixin.also {
            this.locationMixin = it
        }
        navigationMixin.setup {
            it.setTitle(getString(R.string.rewards))
            // The subtitle is set only when RewardName is not blank; otherwise the toolbar shows
            // only the title.
            nullIfBlank(intent.getStringExtra("RewardName"))?.let(it::setSubtitle)
        }
        navigationMixin.navigationMenu.findItem(R.id.nav_rewards)?.setChecked(true)
        tabActivityMixin.setTabs(listOf(
                TabItem(getString(R.string.my_rewards), {
                    getLoggedInUserKey()
                        ?.let { userKey -> newInstance(userKey, retailerId) }
                        ?: RegisterFragment()
                }, memoize {
                    AllPointRewardsApplication.getInstance().firebaseAnalytics
                        .logEvent("view_item_list", Bundle().apply {
                            putString("item_category", ScreenNames.myRewards)
                        })
                }),
                TabItem(getString(R.string.all_rewards), {
                    RewardListFragmentFactory.newInstance(retailerId)
                }, memoize {
                    AllPointRewardsApplication.getInstance().firebaseAnalytics
                        .logEvent("view_item_list", Bundle().apply {
                            putString("item_category", ScreenNames.allRewards)
                        })
                }))
        )

    }

    override fun onStart() {
        super.onStart()
        navigationMixin.refreshSidebar()
        // Called on every start and paired with savePosition in onStop, with the tabs already set
        // in onCreate.
        tabActivityMixin.setupAdapter()
        rewardIdToolbarMixin.onActivityReady(this)
        FeedbackHelper.showFeedbackDialogIfNeeded(this@RewardListActivity)
    }

    override fun onStop() {
        super.onStop()
        navigationMixin.onStop()
        tabActivityMixin.savePosition()
    }

    override fun onBackPressed() {
    if (!mobileIdToolbarMixin.isMobileIdShown(this)) {
      // The activity only finishes when back was not consumed by the mobile-id view, by closing
      // the drawer, or by the poppedBackStackSafely check.
      if (!navigationMixin.closeDrawerIfOpen() && !supportFragmentManager.poppedBackStackSafely) {
        finish()
        // Passing 0 for both animations finishes the activity without a transition animation.
        overridePendingTransition(0, 0)
      }
    }
  }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, once navigationMixin exists and the activity's saved state has been
        // restored.
        navigationMixin.syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigationMixin.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only while the activity is resumed and is removed
        // again in onPause, so each register has a matching unregister.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The reward-id menu is created before the mobile-id menu, so its items are added to the
        // menu first.
        rewardIdToolbarMixin.createMenu(this@RewardListActivity, menu)
        mobileIdToolbarMixin.inflateMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handlers are tried in this order: reward-id, mobile-id, drawer toggle, then the
        // framework, and the first one that returns true keeps the rest from seeing the item.
        return if(rewardIdToolbarMixin.handleMenuItem(this, item) || mobileIdToolbarMixin.onMenuItemSelected(item) || navigationMixin.onToggleItemSelected(item) || super.onOptionsItemSelected(item)) {
            true
        } else {
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the location requester receives activity results here, since this screen has no
        // search helper to forward them to.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Falls back to "0" when the launching intent carries no retailer
    private val retailerId: String
        get() = intent.getStringExtra("RetailerId") ?: "0"

}
