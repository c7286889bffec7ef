/*
 * Shows the mobile pay menu with a remote logo and buttons for paying at the pump, paying in
 * store, viewing receipts and learning more. The pump and in-store buttons are made visible only
 * when their config flags are true, but their click handlers are attached either way. Every pay
 * and receipts tap goes through handleNotificationIntent, so a logged-out user is sent to
 * registration with the intended screen's intent wrapped inside, while the learn-more tap opens
 * its web page directly.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evrovia.allpointsrewards.core.config.getLearnMoreLink
import com.evrovia.allpointsrewards.core.config.getMobilePayLogo
import com.evrovia.allpointsrewards.core.config.isPayAtPumpEnabled
import com.evrovia.allpointsrewards.core.config.isPayInStoreEnabled
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_mobile_pay.*

class MobilePaySelectionActivity : MixpanelActivity() {

    // start builds an explicit intent with no extras, so this screen needs no input to open.
    companion object Launcher {

        fun start(context: Context) {
            context.startActivity(Intent(context, MobilePaySelectionActivity::class.java))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mobile_pay)

        // An empty title keeps the toolbar free of text; only the navigation icon and layout
        // content show.
        toolbar.title = ""

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        Picasso.get().load(getMobilePayLogo()).into(logo)


        // This code never hides the button: with the flag false it keeps whatever visibility the
        // layout declares.
        if (isPayAtPumpEnabled) {
            payAtPump.visibility = View.VISIBLE
        }

        payAtPump.setOnClickListener {
            handleNotificationIntent(
                    PayActivity.newIntent(
                            this, PayActivity.Companion.Location.PUMP
                    )
            )
        }

        if (isPayInStoreEnabled) {
            payInStore.visibility = View.VISIBLE
        }

        payInStore.setOnClickListener {
            handleNotificationIntent(
                    PayActivity.newIntent(
                            this, PayActivity.Companion.Location.STORE
                    )
            )
        }

        viewReceipts.setOnClickListener {
            handleNotificationIntent(
                    ReceiptsActivity.newIntent(this)
            )
        }


        learnMore.setOnClickListener {
            // A null link from config is passed on as an empty string rather than skipping the
            // launch.
            WebViewActivity.start(this, getLearnMoreLink() ?: "")
        }
    }

    // Takes the destination intent already built; when logged out, the custom enter and fade
    // animation applies only to the registration transition.
    private fun handleNotificationIntent(intent: Intent) {
        if (AppPreferences.isLoggedIn(this)) {
            startActivity(intent)
        } else {
            startActivity(createRegisterIntent(intent))
            overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
        }
    }

}
