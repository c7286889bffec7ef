/*
 * Inflates the map action into an options menu and keeps a reference to it so its visibility can
 * be changed later. Selecting the action runs onMapMenuOnClick.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import com.evrovia.riiser.R

class MapMenuController(var onMapMenuOnClick: () -> Unit) {
    private var menuItem: MenuItem? = null

    fun inflateMenu(activity: Activity, menu: Menu) {
        activity.menuInflater.inflate(R.menu.map_menu, menu)
        menuItem = menu.findItem(R.id.action_map)
    }

    fun onMenuItemSelected(item: MenuItem) = if (item.itemId == R.id.action_map) {
        onMapMenuOnClick()
        true
    } else false

    /**
     * This has no effect until inflateMenu has run.
     */
    fun setMenuItemVisible(visible: Boolean) {
        menuItem?.setVisible(visible)
    }
}
