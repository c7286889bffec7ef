/*
 * Hosts the places screen, an activity that shows either a map fragment or a list fragment of
 * places depending on the show_map extra of its current intent. onCreate creates the toolbar,
 * search and mobile-id menu helpers and the location requester, and the later menu, option,
 * permission and activity-result callbacks are passed on to them. A search result opens a new
 * PlacesScreen through createIntent and keeps the current show_map choice. onNewIntent swaps in a
 * newly delivered intent so that the subtitle and the fragment follow its extras.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.putIntentExtras
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.riiser.R

class PlacesScreen : MixpanelActivity(), ActivityLocationSource {

  override lateinit var locationMixin: LocationAccessRequester
  private lateinit var toolbarMixin: ToolbarMixin
  private lateinit var searchToolbarMixin: SearchToolbarMixin
  private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper

  override fun onNewIntent(newIntent: Intent) {
    super.onNewIntent(newIntent)
    // Replaces the activity's intent so that the subtitle read below and showMainFragment both use
    // the new extras, because without it getIntent would keep returning the intent that first
    // started the activity.
    intent = newIntent
    setupToolbar {
      it.setSubtitle(intent.getStringExtra("subtitle")?.nullIfBlank())
    }
    showMainFragment()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.places_screen_activity)
    toolbarMixin = ToolbarMixin(this)
    toolbarMixin.setupToolbar {
      setDisplayHomeAsUpEnabled(true)
      setTitle(getString(R.string.places))
      setSubtitle(intent.getStringExtra("subtitle")?.nullIfBlank())
    }
    // The local val named intent shadows the activity property, so this.intent is needed to read
    // show_map from the current screen; for example, a map screen that searches for a title opens
    // another map screen with that title as its subtitle.
    searchToolbarMixin = SearchToolbarMixin(this) { title, reference ->
      val intent = createIntent(this,
              subtitle = title,
              referenceId = reference,
              showMap = this.intent.getBooleanExtra(
                  "show_map",
                  false
              )
          )
      startActivity(intent)
    }
    mobileIdToolbarMixin = MobileIdMenuHelper(this)
    locationMixin = LocationAccessRequester(this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    searchToolbarMixin.onActivityResult(requestCode, resultCode, data)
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

  /**
   * Uses replace on main_content, so calling this from both onStart and onNewIntent swaps in a new
   * fragment each time instead of stacking fragments.
   */
  private fun showMainFragment() {
    supportFragmentManager.beginTransaction()
        .replace(R.id.main_content, when {
          intent.getBooleanExtra("show_map", false) -> {
            PlacesMapFragment()
          }
          else -> {
            PlacesListFragment()
          }
        }).commit()
  }

  private fun setupToolbar(block: (ActionBar) -> Unit) {
    toolbarMixin.toolbar.apply {
      setSupportActionBar(this)
      setNavigationOnClickListener {
        onBackPressed()
      }
      // The block runs only after setSupportActionBar has made this toolbar the action bar, and
      // nothing is applied if supportActionBar is null.
      supportActionBar?.let(block)
    }
  }

  override fun onStart() {
    super.onStart()
    showMainFragment()
  }

  override fun onBackPressed() {
    // The default back handling runs only when isMobileIdShown returns false.
    if (!mobileIdToolbarMixin.isMobileIdShown(this)) {
      super.onBackPressed()
    }
  }

  override fun onResume() {
    super.onResume()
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
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The mobile-id helper is asked first, then the search helper, then the framework, and the
    // first one that returns true stops the rest.
    return if(mobileIdToolbarMixin.onMenuItemSelected(item) || searchToolbarMixin.onMenuItemSelected(item) || super.onOptionsItemSelected(item)) {
      true
    } else {
      false
    }
  }

  companion object {

    fun createIntent(
    activity: Activity,
    subtitle: String? = null,
    referenceId: String? = null,
    placeDetailsList: List<PlaceDetailsResponse>? = null,
    searchKeyWord: String? = null,
    showMap: Boolean = false,
    showGpsLocation: Boolean = false
  ): Intent {

      // Every parameter becomes an extra, including null values and false defaults, and the whole
      // array is passed to putIntentExtras.
      val extras = arrayOf<Pair<String, Any?>>(
              "subtitle" to subtitle,
              "refreceId" to referenceId,
              "placeDetailsList" to placeDetailsList,
              "SearchKeyWord" to searchKeyWord,
              "show_map" to showMap,
              "show_gps_location" to showGpsLocation
          )
      val intent = Intent(activity, PlacesScreen::class.java)
      if (extras.isNotEmpty()) {
        putIntentExtras(intent, extras)
      }
      return intent
  }

  }

}
