/*
 * Runs the launcher's side navigation drawer. setup finds the drawer views and attaches an
 * ActionBarDrawerToggle and an item listener. That listener turns each selection into an intent
 * paired with a flag for whether the transition animation is suppressed, starts it, and finishes
 * the current screen unless it is the dashboard. refreshSidebar fills ten link slots from
 * asynchronously loaded sidebar links and keeps them for buildLinkIntent. A shared-preference
 * listener keeps the mobile pay item's title and visibility current. setup must run before every
 * other method because it assigns the lateinit fields, and refreshSidebar must run before onStop,
 * which disposes its subscription.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBar
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.config.MobilePayVersion
import com.evrovia.allpointsrewards.core.config.SidebarLink
import com.evrovia.allpointsrewards.core.config.getMobilePayTitle
import com.evrovia.allpointsrewards.core.config.mobilePayVersion
import com.evrovia.allpointsrewards.core.config.isMobilePayEnabled
import com.evrovia.allpointsrewards.core.config.loadSidebarLinks
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.MobilePaySelectionActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntentWithSkip
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewLandscapeActivity
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable

class LauncherNavigation(val activity: AppCompatActivity) {
    /**
     * Supplies the toolbar; the drawer toggle built in setup is attached to it.
     */
    private val drawerHelper = ToolbarMixin(activity)
    private lateinit var navigationDrawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var navigationDrawerToggle: ActionBarDrawerToggle
    /**
     * Stays null when the header view or its username view is missing; refreshSidebar then skips
     * setting the name.
     */
    private var usernameTextView: TextView? = null
    lateinit var navigationMenu: Menu
        private set
    /**
     * Assigned in refreshSidebar and disposed in onStop, so onStop throws if refreshSidebar never
     * ran.
     */
    private lateinit var onStartDisposable: Disposable

    /**
     * The toolbar is set up first because the toggle built below needs drawerHelper.toolbar. The
     * activity's layout must contain drawer_layout and nav_view.
     */
    fun setup(onActionBar: (ActionBar) -> Unit) {
        drawerHelper.setupToolbar(onActionBar)

        navigationDrawerLayout = activity.findViewById(R.id.drawer_layout)
        navigationView = activity.findViewById(R.id.nav_view)
        usernameTextView = navigationView.getHeaderView(0)?.findViewById(R.id.navUsername)
        navigationMenu = navigationView.menu
        navigationView.setNavigationItemSelectedListener(NavigationItemListener(activity, this, onActionBar))
        navigationDrawerToggle = ActionBarDrawerToggle(activity, navigationDrawerLayout, drawerHelper.toolbar, R.string.app_name, R.string.app_name)
        navigationDrawerLayout.addDrawerListener(navigationDrawerToggle)
    }

    private class NavigationItemListener(
        private val activity: AppCompatActivity,
        private val launcherNavigation: LauncherNavigation,
        private val onActionBar: (ActionBar) -> Unit
    ) : NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Each branch gives an intent and a flag; true means the screen opens with no
            // transition animation. An unknown id gives null, so nothing is started and the drawer
            // only closes.
            val intentToLaunch = when (item.itemId) {
                R.id.nav_home -> Pair(
                    Intent(activity, MyDashboardScreen::class.java),
                    true
                )
                R.id.nav_rewards -> {
                    val rewardsIntent = Intent(activity, NewRewardActivity::class.java)
                    // The rewards intent is passed to createRegisterIntentWithSkip and the
                    // returned intent is launched, with the normal transition kept.
                    Pair(activity.createRegisterIntentWithSkip(rewardsIntent), false)
                }
                R.id.nav_deals -> Pair(
                    Intent(activity, DealsFragmentActivity::class.java),
                    true
                )
                R.id.nav_places -> Pair(
                    Intent(activity, PlacesFragmentActivity::class.java),
                    true
                )
                R.id.nav_mobile_pay -> {
                    // Default and V1 both open the selection screen; only V2 uses
                    // MobilePayActivity's own intent factory.
                    when (activity.mobilePayVersion) {
                        MobilePayVersion.Default,
                        MobilePayVersion.V1 ->
                            Pair(
                                Intent(activity, MobilePaySelectionActivity::class.java),
                                false
                            )
                        MobilePayVersion.V2 ->
                            Pair(
                                MobilePayActivity.createIntent(launcherNavigation.activity),
                                false
                            )
                    }
                }
                R.id.nav_settings -> Pair(
                    Intent(activity, SettingsActivity::class.java),
                    true
                )
                R.id.nav_sign_in -> Pair(
                    Intent(activity, RegisterActivity::class.java),
                    true
                )
                // Slots 0 to 9 map to the same index in sidebarLinks; refreshSidebar makes only
                // the slots that have a link visible.
                R.id.nav_url_0 -> launcherNavigation.buildLinkIntent(activity, 0)
                R.id.nav_url_1 -> launcherNavigation.buildLinkIntent(activity, 1)
                R.id.nav_url_2 -> launcherNavigation.buildLinkIntent(activity, 2)
                R.id.nav_url_3 -> launcherNavigation.buildLinkIntent(activity, 3)
                R.id.nav_url_4 -> launcherNavigation.buildLinkIntent(activity, 4)
                R.id.nav_url_5 -> launcherNavigation.buildLinkIntent(activity, 5)
                R.id.nav_url_6 -> launcherNavigation.buildLinkIntent(activity, 6)
                R.id.nav_url_7 -> launcherNavigation.buildLinkIntent(activity, 7)
                R.id.nav_url_8 -> launcherNavigation.buildLinkIntent(activity, 8)
                R.id.nav_url_9 -> launcherNavigation.buildLinkIntent(activity, 9)
                else -> null
            }

            if (intentToLaunch != null) {
                val (intent, isPrimaryNavigationItem) = intentToLaunch
                // If no activity can handle the intent, the drawer closes and the current screen
                // stays open and is not finished.
                try {
                    activity.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    // No app handles the intent; stay on the current screen.
                    launcherNavigation.navigationDrawerLayout.closeDrawers()
                    return true
                }

                // When starting one of the primary nav items, disable the transition
                if (isPrimaryNavigationItem) {
                    // Zero enter and exit animations make the switch between top-level screens
                    // instant.
                    activity.overridePendingTransition(0, 0)
                }

                // The dashboard stays in the back stack and other screens are finished. For
                // example, choosing Places from Deals finishes Deals, so Back returns to the
                // dashboard.
                if (activity !is MyDashboardScreen) {
                    activity.finish()
                }
            }

            // Runs whether or not an intent was started, so every selection closes the drawer.
            launcherNavigation.navigationDrawerLayout.closeDrawers()

            // Returning true marks the item as handled, so NavigationView shows it as the selected
            // item.
            return true
        }
    }


    /**
     * Returns null when links are not loaded yet, the link entry is null, or the target is not one
     * of the three known values. Every intent it does build is paired with true, so links open
     * without a transition.
     */
    private fun buildLinkIntent(activity: Activity, index: Int): Pair<Intent, Boolean>? {
        return sidebarLinks?.get(index)?.let { sidebarLink ->
            when (sidebarLink.target) {
                "external" -> {
                    try {
                        val uri = Uri.parse(sidebarLink.url)
                        if ((uri.scheme == "http" || uri.scheme == "https") &&
                                uri.host == "play.google.com" &&
                                uri.path == "/store/apps/details" &&
                                uri.queryParameterNames.contains("id")) {
                            val id = uri.getQueryParameter("id")
                            val appIntent = activity.packageManager.getLaunchIntentForPackage(id)
                            if (appIntent != null) {
                                // App is installed
                                appIntent
                            } else {
                                // Open link in Google Play, as it may later be installed
                                val updatedUrl = "https://play.google.com/store/apps/details?id=$id"
                                Intent(Intent.ACTION_VIEW, Uri.parse(updatedUrl))
                            }
                        } else {
                            // Any other external URL is given to whichever app handles ACTION_VIEW
                            // for it.
                            Intent(Intent.ACTION_VIEW, Uri.parse(sidebarLink.url))
                        }
                    } catch (exception: ActivityNotFoundException) {
                        null
                    }
                }
                "internal" ->
                    WebViewActivity.createIntent(activity, sidebarLink.url, navigationResourceDrawable = R.drawable.ic_close_white_24dp)
                "internalLandscape" ->
                    WebViewLandscapeActivity.createIntent(activity, sidebarLink.url, navigationResourceDrawable = R.drawable.ic_close_white_24dp)
                else ->
                    null
            }?.let {
                Pair(it, true)
            }
        }
    }

    /**
     * Stays null until the first successful load, and its entries may themselves be null.
     */
    private var sidebarLinks: List<SidebarLink?>? = null
    fun refreshSidebar() {
        // Shows the stored login name, or the sign-up prompt when none is stored.
        usernameTextView?.text = AppPreferences.getUserPreference(activity, "login_user_name", activity.getString(R.string.sign_up_or_log_in))
        navigationMenu.findItem(R.id.nav_mobile_pay)?.let {
            it.isVisible = activity.isMobilePayEnabled
        }
        navigationMenu.findItem(R.id.nav_mobile_pay).title = activity.getMobilePayTitle()

        // Errors go to an empty handler, and an empty result from getOrNull skips the update. In
        // both cases the menu and sidebarLinks keep their previous state.
        onStartDisposable = loadSidebarLinks().subscribe({ sidebar ->
            sidebar.getOrNull()?.let { sidebarConfig ->
                sidebarLinks = sidebarConfig.links
                listOf(R.id.nav_url_0, R.id.nav_url_1, R.id.nav_url_2, R.id.nav_url_3, R.id.nav_url_4,
                        R.id.nav_url_5, R.id.nav_url_6, R.id.nav_url_7, R.id.nav_url_8, R.id.nav_url_9)
                        .forEachIndexed { index, resId ->
                            val item = navigationView.menu.findItem(resId)
                            // For example, three links show slots 0 to 2 with their labels and
                            // hide slots 3 to 9; any link past the tenth is ignored.
                            if (index < sidebarConfig.links.size) {
                                val link = sidebarConfig.links[index]
                                item.title = link?.label
                                // The icon value "game" picks the game icon; any other value,
                                // including a null link, gets the language icon.
                                item.icon = activity.getTintedDrawable(when (link?.icon) {
                                    "game" -> R.drawable.ic_videogames_asset_24dp
                                    else -> R.drawable.ic_language_blue_24dp
                                })
                                item.isVisible = true
                            } else {
                                item.isVisible = false
                            }
                        }
            }
        }, {})
    }

    /**
     * Disposing stops a late load from changing menu items after the activity has stopped.
     */
    fun onStop() {
        onStartDisposable.dispose()
    }

    /**
     * Returns true when the toggle handled the click on the drawer indicator.
     */
    fun onToggleItemSelected(item: MenuItem) = navigationDrawerToggle.onOptionsItemSelected(item)

    /**
     * Matches the toolbar indicator to whether the drawer is currently open.
     */
    fun syncDrawerState() {
        navigationDrawerToggle.syncState()
    }

    /**
     * Lets the toggle update its indicator for the new configuration.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        navigationDrawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * Returns true only when it actually closed the start drawer, so a caller can treat the event
     * as consumed.
     */
    fun closeDrawerIfOpen(): Boolean = if (navigationDrawerLayout.isDrawerOpen(GravityCompat.START)) {
        navigationDrawerLayout.closeDrawer(GravityCompat.START)
        true
    } else {
        false
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. The title
     * key updates the title, either pay feature key recomputes visibility, and other keys are
     * ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "featureTitle_MobilePay" -> {
                navigationMenu.findItem(R.id.nav_mobile_pay).title = activity.getMobilePayTitle()
            }
            "featurePayInStore_MobilePay",
            "featurePayAtPump_MobilePay" -> {
                navigationMenu.findItem(R.id.nav_mobile_pay)?.let {
                    it.isVisible = activity.isMobilePayEnabled
                }
            }
        }
    }

    /**
     * Register and unregister must be called in pairs and use this same listener instance.
     */
    fun registerPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Uses the same default preferences instance and listener that registerPreferenceListener
     * added.
     */
    fun unregisterPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
