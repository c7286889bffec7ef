/*
 * Builds the payment screen for either pump or in-store use, chosen by a Location value carried in
 * the launching intent. onCreate makes two ZiplineService clients, one from the application's
 * shared API client and one from a client created with a 60 timeout value, then assembles the pay
 * cards and hands them with the shared client to PayCardAdapter. Permission and activity results
 * go to a LocationAccessRequester; a request code 0 result additionally sets a pump number on the
 * adapter. The adapter's locations are cleared on every start, and a dialog tagged "payDialog" is
 * dismissed on every stop.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.evrovia.allpointsrewards.core.config.getMobilePayTitle
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R
import kotlinx.android.synthetic.main.activity_pay.*

class PayActivity : MixpanelActivity(), ActivityLocationSource {

    lateinit var adapter: PayCardAdapter
    lateinit var ziplineService: ZiplineService
    lateinit var ziplineService60SecondTimeout: ZiplineService
    override lateinit var locationMixin: LocationAccessRequester
    lateinit var location: Location

    companion object {

        /**
         * Kotlin enums are Serializable, which lets a value travel as the "extraLocation" intent
         * extra.
         */
        enum class Location {
            PUMP, STORE
        }

        fun newIntent(context: Context, location: Location): Intent =
                Intent(context, PayActivity::class.java).putExtra("extraLocation", location)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pay)

        this.locationMixin = LocationAccessRequester(this)

        ziplineService = (application as AllPointRewardsApplication)
                .apiClient.retrofit.create(ZiplineService::class.java)
        ziplineService60SecondTimeout = (application as AllPointRewardsApplication)
                .createApiClient(60L)
                .retrofit
                .create(ZiplineService::class.java)

        // The cast throws if the extra is missing, so the activity must be started with an intent
        // from newIntent.
        location = intent.getSerializableExtra("extraLocation") as Location

        toolbar.title = getString(if (location == Location.PUMP) R.string.pay_at_the_pump
        else R.string.pay_in_the_store)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // PUMP adds a Quantity card that STORE lacks; in both cases a ToggleItem goes last, its
        // enabled flag computed once here from the freshly built cards.
        adapter = when (location) {
            Location.PUMP -> {
                val cards = listOf(LocationListItem(),
                        PayCard2(
                                R.drawable.mobile_pay_card, getString(R.string.mobilePayCardName)),
                        Quantity())
                // Passes the toolbar title just set above, with an empty string if it or the
                // mobile pay title is null.
                PayCardAdapter(this, toolbar?.title?.toString()
                        ?: "", getMobilePayTitle()
                        ?: "", location, ziplineService,
                        listOf(cards, listOf(ToggleItem(cards.allValid())))
                                .flatten())
            }
            Location.STORE -> {
                val cards = listOf(LocationListItem(),
                        PayCard2(
                                R.drawable.mobile_pay_card, getString(R.string.mobilePayCardName)))
                PayCardAdapter(this, toolbar?.title?.toString()
                        ?: "", getMobilePayTitle()
                        ?: "", location, ziplineService,
                        listOf(cards, listOf(ToggleItem(cards.allValid())))
                                .flatten())
            }
        }

        pay.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, including a return from a screen launched here, not only after
        // onCreate.
        adapter.clearLocations()
    }

    // dismissAllowingStateLoss is needed because instance state may already be saved at this
    // point, where a plain dismiss can throw IllegalStateException.
    override fun onStop() {
        super.onStop()

        (supportFragmentManager.findFragmentByTag("payDialog") as? DialogFragment)?.dismissAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result reaches the location requester first, before the request code 0 check
        // below.
        locationMixin.onActivityResult(requestCode, resultCode, data)

        // A code 0 OK result is read as a pump pick; null data or missing extras give pump 0 at
        // card position 0.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            val pumpNumber = data?.getIntExtra("locationPickResult", 0) ?: 0
            val cardPosition = data?.getIntExtra("extraLocationCardPick", 0) ?: 0

            adapter.setPumpNumber(pumpNumber, cardPosition)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards permission results so the location requester can continue its access flow.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
