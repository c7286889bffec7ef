/*
 * Manages one reward-ID menu item. createMenu inflates the menu and keeps the item,
 * updateVisibility shows it only when the user is logged in and the rewards account is not
 * Disabled, and handleMenuItem opens the card or tag screen. Until createMenu runs, the item
 * reference is null and visibility updates do nothing.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.config.RewardsAccount
import com.evrovia.allpointsrewards.core.config.rewardsAccount
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.riiser.R

class RewardIdMenuHelper {
    private var menuItem: MenuItem? = null

    fun onActivityReady(activity: Activity) {
        updateVisibility(activity)
    }

    fun createMenu(activity: Activity, menu: Menu) {
        activity.menuInflater.inflate(R.menu.reward_id_menu, menu)
        menuItem = menu.findItem(R.id.action_reward_id)
        updateVisibility(activity)
    }

    @SuppressLint("SwitchIntDef")
    fun handleMenuItem(activity: Activity, item: MenuItem): Boolean {
        // This returns true for this item even when the account is neither Card nor Tag, so the
        // click is consumed without any action.
        if (item.itemId == R.id.action_reward_id) {
            when (activity.rewardsAccount) {
                RewardsAccount.Card -> activity.startActivity(Intent(activity, RewardsAccountActivity::class.java))
                RewardsAccount.Tag -> RewardsTagActivity.start(activity)
                else -> {}
            }
            return true
        }
        return false
    }

    fun updateVisibility(activity: Activity) {
        menuItem?.isVisible = AppPreferences.isLoggedIn(activity) && activity.rewardsAccount != RewardsAccount.Disabled
    }
}
