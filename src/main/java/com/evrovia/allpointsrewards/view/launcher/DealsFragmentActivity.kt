/*
 * The deals screen: a drawer activity whose pager shows featured deals, deal categories and
 * favourite deals. The favourites tab becomes the registration fragment when nobody is logged in.
 * onCreate builds four helpers for the drawer, the tab pager, the mobile id menu and location
 * access, and the lifecycle, menu and result callbacks forward to them. Tab fragments come from
 * the lambdas given to setTabs.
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
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.fragment.DealsCategoryFragment
import com.evrovia.allpointsrewards.view.fragment.FavoriteDealsFragmentFactory
import com.evrovia.allpointsrewards.view.fragment.FeaturedDealsFragment
import com.evrovia.allpointsrewards.view.memoize
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R

/**
 * The deals tabs: featured, categories and favourites ("fromDashboardScreen" opens favourites).
 */
class DealsFragmentActivity : MixpanelActivity(), ActivityLocationSource {

    /**
     * Set in onCreate before any permission or activity result can arrive, since those callbacks
     * forward to it.
     */
    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var navigationMixin: LauncherNavigation
    private lateinit var tabActivityMixin: TabPagerMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_activity)
        navigationMixin = LauncherNavigation(this)
        tabActivityMixin = TabPagerMixin(this)
        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        locationMixin = LocationAccessRequester(this)

        navigationMixin.setup { it.title = getString(R.string.deals) }
        // Marks this screen in the drawer; the safe call skips it if the menu has no such item.
        navigationMixin.navigationMenu.findItem(R.id.nav_deals)?.isChecked = true

        // Builds one logger per tab, each sending view_item_list with that tab's category.
        val logTab = { category: String -> memoize {
            AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("view_item_list", Bundle().apply { putString("item_category", category) })
        } }
        tabActivityMixin.setTabs(listOf(
                TabItem(getString(R.string.featured), { FeaturedDealsFragment() }, logTab(ScreenNames.featuredDeals)),
                TabItem(getString(R.string.categories), { DealsCategoryFragment() }, logTab(ScreenNames.dealCategories)),
                TabItem(getString(R.string.favorites), {
                    // Checked when the tab's fragment is built. It uses the saved user key, or an
                    // empty string when that is null.
                    if (AppPreferences.isLoggedIn(this)) FavoriteDealsFragmentFactory.newInstance(AllPointRewardsApplication.deviceIdentifier.orEmpty())
                    else RegisterFragment()
                }, logTab(ScreenNames.favoriteDeals))
        ))
    }

    override fun onStart() {
        super.onStart()
        navigationMixin.refreshSidebar()
        tabActivityMixin.setupAdapter()
        FeedbackHelper.showFeedbackDialogIfNeeded(this)
        // The flag is cleared after use, so later starts keep their tab and don't jump back to
        // favourites. Index 2 is favourites in setTabs' order.
        if (intent.getBooleanExtra("fromDashboardScreen", false)) {
            intent.putExtra("fromDashboardScreen", false)
            tabActivityMixin.pager.setCurrentItem(2, false)
        }
    }

    override fun onStop() {
        super.onStop()
        navigationMixin.onStop()
        tabActivityMixin.savePosition()
    }

    override fun onBackPressed() {
        // The screen finishes only when isMobileIdShown and closeDrawerIfOpen both return false.
        // closeDrawerIfOpen is not called when the first returns true.
        // overridePendingTransition(0, 0) turns off the exit animation.
        if (!mobileIdToolbarMixin.isMobileIdShown(this) && !navigationMixin.closeDrawerIfOpen()) {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after state is restored, so the drawer syncs to the restored state.
        navigationMixin.syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigationMixin.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only while resumed; onPause removes it.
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

    /**
     * The first handler that returns true wins: the mobile id menu, then the drawer toggle, then
     * the default.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            mobileIdToolbarMixin.onMenuItemSelected(item) || navigationMixin.onToggleItemSelected(item) || super.onOptionsItemSelected(item)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the location requester can handle the results of requests it started.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
