/*
 * Adds a mobile-pay menu item to a host activity and opens the version-specific mobile-pay screen
 * when it is tapped. It keeps the item's visibility in step with the activity's isMobilePayEnabled
 * flag. onCreateMenu caches the item. register makes the default SharedPreferences call back
 * whenever either mobile-pay feature key changes, and unregister stops those callbacks.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.config.MobilePayVersion
import com.evrovia.allpointsrewards.core.config.mobilePayVersion
import com.evrovia.allpointsrewards.core.config.isMobilePayEnabled
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.MobilePaySelectionActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.riiser.R

class MobilePayMenuHelper(private val activity: AppCompatActivity) {

    /**
     * Null until onCreateMenu runs, so visibility updates made before then have no effect.
     */
    private var mobilePayMenuItem: MenuItem? = null

    fun onCreateMenu(menu: Menu) {
        activity.menuInflater.inflate(R.menu.mob_pay_menu, menu)
        mobilePayMenuItem = menu.findItem(R.id.action_mobilePay)

        updateMenuVisibility()
    }

    /**
     * Returns false for other items so the host activity can handle them.
     */
    fun onItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_mobilePay -> {
                // When the version is neither V1 nor V2, nothing opens, but the item still counts
                // as handled.
                when (activity.mobilePayVersion) {
                    MobilePayVersion.V1 -> MobilePaySelectionActivity.start(activity)
                    MobilePayVersion.V2 -> MobilePayActivity.start(activity)
                    else                -> {}
                }
                true
            }

            else -> false
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * passed in directly could be collected and stop firing.
     */
    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "featurePayAtPump_MobilePay", "featurePayInStore_MobilePay" ->
                updateMenuVisibility()
        }
    }

    private fun updateMenuVisibility() {
        mobilePayMenuItem?.isVisible = activity.isMobilePayEnabled
    }

    fun register() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)

        // Refreshes once at registration, since the preferences may have changed while no listener
        // was registered.
        updateMenuVisibility()
    }

    fun unregister() {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
