/*
 * Lets the user pick one store location and returns the choice as the activity result. start packs
 * the locations as a Parcelable array, the starting pick and a card pick into extras. onCreate
 * unpacks them, falling back to an empty list and index 0, and hands them to LocationAdapter. On
 * back or toolbar up, the result is RESULT_OK only if the selection changed.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.StoreLocation
import com.evrovia.riiser.R
import kotlinx.android.synthetic.main.activity_select_location.*
import java.io.Serializable

class SelectLocationActivity : MixpanelActivity() {

    /**
     * Set in onCreate; onBackPressed reads it, so it must run after onCreate.
     */
    lateinit var adapter: LocationAdapter

    /**
     * The index the screen opened with, used to tell whether the user changed the selection.
     */
    private var selectedIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_location)

        toolbar.title = getString(R.string.select_location)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The up arrow goes through onBackPressed so that it sets the same result as the back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // filterIsInstance drops any element that is not a StoreLocation; a missing extra gives an
        // empty list.
        val locations = intent?.getParcelableArrayExtra(LIST)
                ?.filterIsInstance<StoreLocation>() ?: emptyList()
        selectedIndex = intent?.getIntExtra(PICK, 0) ?: 0
        adapter = LocationAdapter(locations, selectedIndex)
        this.locations.adapter = adapter
    }

    override fun onBackPressed() {
        // Opened at 1, picking 3 returns RESULT_OK with 3. Picking 3 and then 1 returns
        // RESULT_CANCELED.
        if (selectedIndex != adapter.selectedPosition)
            setResult(Activity.RESULT_OK, Intent()
                    .putExtra(RESULT, adapter.selectedPosition)
                    .putExtra(EXTRA_CARD_PICK, intent?.getIntExtra(EXTRA_CARD_PICK, 0) as Serializable?))
        else setResult(RESULT_CANCELED)
        // The result must be set before super finishes the activity, or the caller would not
        // receive it.
        super.onBackPressed()
    }

    companion object {
        private const val LIST = "extraLocationList"
        private const val PICK = "extraLocationPick"
        private const val EXTRA_CARD_PICK = "extraLocationCardPick"
        private const val RESULT = "locationPickResult"

        fun start(
                activity: android.app.Activity,
                location: ArrayList<StoreLocation>,
                locationPick: Int,
                cardPick: Int,
                requestCode: Int) {
            val intent = Intent(activity, SelectLocationActivity::class.java)
                    .putExtra(LIST, location.toTypedArray())
                    .putExtra(PICK, locationPick)
                    .putExtra(EXTRA_CARD_PICK, cardPick)
            activity.startActivityForResult(intent, requestCode)
        }
    }

}
