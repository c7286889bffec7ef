/*
 * Keeps a toolbar menu item that opens the mobile ID screen in step with login and feature state.
 * The item reference is captured when the menu is inflated. A default shared-preferences listener
 * then recomputes its visibility whenever the feature flag key or the account state key changes.
 * The host must call registerPreferenceListener and unregisterPreferenceListener in pairs, using
 * the same listener instance.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.getFeatureKey
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.riiser.R

class MobileIdMenuHelper(private val activity: AppCompatActivity) {
    /**
     * Stays null until inflateMenu runs, so visibility updates before then change nothing.
     */
    private var mobileIdMenuItem: MenuItem? = null

    fun inflateMenu(menu: Menu) {
        activity.menuInflater.inflate(R.menu.mob_id_menu, menu)
        mobileIdMenuItem = menu.findItem(R.id.action_mobile_id)
        updateMenuItemVisibility()
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_mobile_id) {
            // Adds the screen into the drawer layout container, and true tells the host the click
            // was handled.
            showMobileIdDialog(activity, R.id.drawer_layout)

            true
        } else {
            false
        }
    }

    // returns true if mobile id is dismissed
    fun isMobileIdShown(activity: AppCompatActivity): Boolean {
        // This dismisses the screen as a side effect, and returns true only when the tagged
        // fragment was present.
        return dismissMobileIdDialog(activity)
    }

    private fun updateMenuItemVisibility() {
        // the Mob ID item is only visible when logged in and Mob ID is enabled
        mobileIdMenuItem?.isVisible = AppPreferences.isLoggedIn(activity) && activity.isMobileIdEnabled()
    }

    /**
     * Kept in a field so the very same instance can be unregistered, and so it stays strongly
     * referenced while registered.
     */
    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == getFeatureKey(Feature.MobileId) || key == "rewardAccountStateKey")
                updateMenuItemVisibility()
        }

    fun registerPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(activity)
            .registerOnSharedPreferenceChangeListener(preferenceListener)
        updateMenuItemVisibility() // initial check of visibility
    }

    fun unregisterPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(activity)
            .unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
