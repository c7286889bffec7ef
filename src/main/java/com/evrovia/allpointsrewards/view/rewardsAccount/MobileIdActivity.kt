/*
 * Shows a card's mobile ID in a fragment and an optional tappable link below it. When the screen
 * is launched with a follow-on intent, it also offers a continue action that starts that intent
 * and closes the screen. start packs the card data and the optional intent into extras, and
 * onCreate reads them back. onCreate also sets hasIntent, which decides the toolbar back arrow and
 * whether the menu is inflated. Activity and permission results are passed on to locationMixin.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdCardFragment
import com.evrovia.riiser.R
import kotlinx.android.synthetic.main.activity_mobile_id.*

class MobileIdActivity
: AppCompatActivity(), ActivityLocationSource {
    override lateinit var locationMixin: LocationAccessRequester
    private var hasIntent = false
    private var nextIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_id)

        val cardData = intent.getParcelableExtra<CardData>("cardData")
        // start puts both extras even when their values are null, so a launch made through start
        // always carries an extras bundle here.
        nextIntent = intent.extras.get(Intent.EXTRA_INTENT) as? Intent
        hasIntent = nextIntent != null

        locationMixin = LocationAccessRequester(this)

        // The back arrow appears only when there is no follow-on intent; with one, the user moves
        // forward through the continue action instead.
        if (!hasIntent) {
            toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
        }

        setSupportActionBar(toolbar)

        supportFragmentManager.beginTransaction()
                .replace(R.id.mobileIdCardFragment, MobileIdCardFragment.newInstance(cardData))
                .commit()

        // The link row keeps its layout visibility unless cardData has a link, which splits into
        // display text and href.
        cardData?.link?.let {
            val (text, href) = it
            val linkContainer = link
            linkContainer.visibility = View.VISIBLE
            val linkTextView = linkText
            linkTextView.text = text
            link.setOnClickListener(LinkClickListener(href, this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (hasIntent) {
            menuInflater.inflate(R.menu.mobile_id_menu, menu)
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
            // After startNextActivity runs, continue falls through to the superclass result.
            R.id.action_continue -> startNextActivity()

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // finish runs even when nextIntent is null, so this screen closes either way.
    private fun startNextActivity() {
        nextIntent?.let { startActivity(it) }
        finish()
    }

    companion object Launcher {
        fun start(context: Context, cardData: CardData?, intent: Intent? = null) {
            context.startActivity(Intent(context, MobileIdActivity::class.java)
                    .putExtra("cardData", cardData)
                    .putExtra(Intent.EXTRA_INTENT, intent))
        }
    }
}
