/*
 * Controls an optional share item in the options menu. A Left config carries the share function
 * and shows the item, and a Right config hides it. The host forwards menu inflation and selection
 * here. setShareConfig invalidates the menu so that inflateMenu rebuilds it from the new config.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.riiser.R

internal class ShareActionMixin(private val activity: AppCompatActivity) {

    private var shareConfig: Either<() -> Unit, Unit> = default

    fun setShareConfig(config: Either<() -> Unit, Unit>) {
        // The options menu only needs rebuilding when sharing switches between available and unavailable
        val shareKind = { config1: Either<() -> Unit, Unit> ->
            when (config1) {
                is Left -> 1
                is Right -> 2
            }
        }
        if (shareConfig != config) {
            // Replacing one Left with another stores the new function without a rebuild, since
            // shareKind gives 1 for both.
            val invalidate = shareKind(shareConfig) != shareKind(config)
            shareConfig = config
            if (invalidate) {
                activity.invalidateOptionsMenu()
            }
        }
    }

    fun inflateMenu(menu: Menu) {
        when (val config = shareConfig) {
            is Left -> menu.add(0, R.id.action_share, 1, activity.getString(R.string.share))
                .setIcon(R.drawable.vd_share)
                .let { MenuItemCompat.setShowAsAction(it, 1) }

            is Right -> Unit
        }
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_share) {
            // With a Right config the share id is still consumed and true is returned, though
            // nothing runs.
            when (val config = shareConfig) {
                is Left -> config.left()
                is Right -> Unit
            }
            true
        } else false
    }
}
