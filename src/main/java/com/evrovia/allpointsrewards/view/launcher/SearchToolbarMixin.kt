/*
 * Adds a search action to the menu, starts the places search screen when it is picked, and passes
 * the chosen title and reference to the callback. The host must forward onActivityResult here,
 * because the pending request code lives in this object.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.view.getStringExtra
import com.evrovia.riiser.R

internal data class SearchToolbarMixin(
    private val activity: Activity,
    private val callback: (title: String, reference: String) -> Unit) {

    private var searchRequestCode: Int? = null

    fun inflateMenu(menu: Menu) {
        activity.menuInflater.inflate(R.menu.search_menu, menu)
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_search) {
            // While a search is pending, further taps start nothing until its result arrives.
            if (searchRequestCode == null) {
                searchRequestCode = PlacesSearchActivity.startForResult(activity)
            }
            true
        } else false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        searchRequestCode?.let { searchRequestCode ->
            if (requestCode == searchRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    callback(getStringExtra(intent!!, "title")!!, getStringExtra(intent, "reference")!!)
                }
                // Cleared on any result for this request, including a cancel, so the next tap can
                // start a new search.
                this.searchRequestCode = null
            }
        }
    }
}
