/*
 * Hosts the places screen as a tabbed activity with a navigation drawer and hands each concern to
 * a helper built in onCreate: search toolbar, drawer navigation, tab pager, mobile ID menu and
 * location access. Later lifecycle, menu, back, activity-result and permission callbacks are
 * forwarded to these helpers. They are all lateinit, so onCreate must assign them before any of
 * those callbacks read them. The three tabs show featured places, categories and favorites, and
 * each one's analytics event is wrapped in memoize.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.view.fragment.FavoritePlacesFragment
import com.evrovia.allpointsrewards.view.fragment.PlacesCategoryFragment
import com.evrovia.allpointsrewards.view.fragment.PlacesWithoutMapFragment
import com.evrovia.allpointsrewards.view.poppedBackStackSafely
import com.evrovia.allpointsrewards.view.memoize
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R

class PlacesFragmentActivity : MixpanelActivity(), ActivityLocationSource {

    /**
     * Public because it overrides the ActivityLocationSource property; it is assigned in onCreate
     * along with the private helpers.
     */
    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var searchToolbarMixin: SearchToolbarMixin
    private lateinit var navigationMixin: LauncherNavigation
    private lateinit var tabActivityMixin: TabPagerMixin
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.tab_activity)

        // The search callback opens a separate places screen with the picked title and reference
        // instead of changing the tabs here.
        searchToolbarMixin = SearchToolbarMixin(this) { title, reference ->
            val intent = PlacesScreen.createIntent(this@PlacesFragmentActivity, title, reference)
            startActivity(intent)
        }
        navigationMixin = LauncherNavigation(this)
        tabActivityMixin = TabPagerMixin(this)
        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        locationMixin = LocationAccessRequester(this)

        navigationMixin.setup {
            title = getString(R.string.places)
        }
        // The safe call leaves the drawer unchanged if its menu has no places item.
        navigationMixin.navigationMenu.findItem(R.id.nav_places)?.isChecked = true

        // Each tab logs a "view_item_list" analytics event for its category
        tabActivityMixin.setTabs(listOf(
            TabItem(getString(R.string.featured), { PlacesWithoutMapFragment() }, memoize {
                val bundle = Bundle()
                bundle.putString("item_category", ScreenNames.featuredPlaces)
                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("view_item_list", bundle)
            }),
            TabItem(getString(R.string.categories), { PlacesCategoryFragment() }, memoize {
                val bundle = Bundle()
                bundle.putString("item_category", ScreenNames.placeCategories)
                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("view_item_list", bundle)
            }),
            TabItem(getString(R.string.favorites), { if (AppPreferences.isLoggedIn(this)) FavoritePlacesFragment() else RegisterFragment() }, memoize {
                // The favorites factory above checks the login state each time it runs, giving
                // FavoritePlacesFragment when logged in and RegisterFragment otherwise.
                val bundle = Bundle()
                bundle.putString("item_category", ScreenNames.favoritePlaces)
                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("view_item_list", bundle)
            })
        ))
    }

    override fun onStart() {
        super.onStart()
        navigationMixin.refreshSidebar()
        // Runs on every start, after the tabs have been set in onCreate; onStop saves the position
        // in return.
        tabActivityMixin.setupAdapter()

        FeedbackHelper.showFeedbackDialogIfNeeded(this)

        // The extra is reset to false right after use, so a later onStart on the same intent does
        // not force the tab again.
        val presetTab = intent.getBooleanExtra("fromDashboardScreen", false)
        if (presetTab) {
            intent.putExtra("fromDashboardScreen", false)
            // Index 2 is the third tab in setTabs order, favorites; false switches without a
            // scroll animation.
            tabActivityMixin.pager.setCurrentItem(2, false)
        }
    }

    override fun onStop() {
        super.onStop()
        navigationMixin.onStop()
        // Paired with setupAdapter in onStart.
        tabActivityMixin.savePosition()
    }

    override fun onBackPressed() {
        // The checks short-circuit in order: mobile ID, then drawer, then fragment back stack. The
        // first that reports true consumes the press. Only when all three report false does the
        // activity finish, with overridePendingTransition(0, 0) removing the exit animation.
        if (!mobileIdToolbarMixin.isMobileIdShown(this) &&
                !navigationMixin.closeDrawerIfOpen() &&
                !supportFragmentManager.poppedBackStackSafely) {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate and any state restore, so the drawer state is synced once the views
        // exist.
        navigationMixin.syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigationMixin.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is only registered while resumed; onPause removes it.
        mobileIdToolbarMixin.registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        mobileIdToolbarMixin.unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        mobileIdToolbarMixin.inflateMenu(menu)
        searchToolbarMixin.inflateMenu(menu)
        // Returning true shows the menu built by both helpers.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The first handler that returns true wins and the rest are skipped, so this order decides
        // precedence for shared item IDs.
        return mobileIdToolbarMixin.onMenuItemSelected(item) ||
                searchToolbarMixin.onMenuItemSelected(item) ||
                navigationMixin.onToggleItemSelected(item) ||
                super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to both helpers, and neither call's outcome is checked.
        searchToolbarMixin.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
