/*
 * Hosts a deal game. It reads the deal details from the intent, keeps the deal id and the login
 * and claim flags, and adds the shake fragment when the user action is "shake". Any other action,
 * or missing details, shows an update-required dialog, and the activity closes when that dialog is
 * dismissed. The fragment reports a finished shake through onGameSelected, which checks login and
 * then claimability before opening the detail screen. actionInProgress stops repeated callbacks
 * from stacking dialogs until one of them is dismissed.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Toast
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.riiser.R

class ParentDealActivity : AppCompatActivity(), GameSelectionCallback {

    private var dealId: String? = null
    private var loginRequired: Boolean = false
    private var claimable: Boolean = false
    private var actionInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_parent_deal)

        // Initialize the toolbar
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        // An empty title leaves only the back icon on the toolbar.
        toolBar.title = ""
        toolBar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        setSupportActionBar(toolBar)

        // Fetch deal details from intent, needed to create calling fragment
        val dealDetails = intent.getParcelableExtra<DealDetailsResponse>("dealDetails")

        if (dealDetails != null) {
            dealId = dealDetails.dealId

            // A flag missing from the response counts as false, so the deal then needs no login
            // and is not claimable.
            loginRequired = dealDetails.loginRequired ?: false

            claimable = dealDetails.isClaimable ?: false

            // The match ignores case, so "Shake" and "SHAKE" both select the fragment; a null
            // userAction gives null here and falls to the else branch.
            when (dealDetails.userAction?.toLowerCase()) {
                "shake" -> {

                    val shakeFragment =
                            ShakeDealFragmentFactory.newInstance(dealDetails)


                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.fragmentContainer, shakeFragment)
                            .commit()
                }
                else -> showUpdateRequiredDialog()
            }
        } else {
            showUpdateRequiredDialog()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home icon behaves like the back key.
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showUpdateRequiredDialog() {
        val message = getString(R.string.update_required_message)
        val title = getString(R.string.update_required)
        // OK only closes the dialog, and Update tries to open the store URL; either way the
        // dismiss listener finishes the activity, since there is no game to show.
        DealDialogs.createDialog(this, title, message)
                .setPositiveButton(getString(R.string.ok), null)
                .setNeutralButton(getString(R.string.update),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                try {
                                    // When no installed app can handle the URL, startActivity
                                    // throws ActivityNotFoundException, which is caught below and
                                    // reported with a toast.
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url)))
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(this@ParentDealActivity, getString(R.string.cannot_open_play_store), Toast.LENGTH_LONG).show()
                                }

                            }

                        })
                .setOnDismissListener {
                    finish()
                }
                .show()
    }

    override fun onGameSelected(gameType: String) {
        // The flag is set before any branch runs. Only the dialogs' dismiss listeners clear it,
        // and the success branch finishes the activity instead. For example, a second shake while
        // the login dialog is open is ignored.
        if (!actionInProgress) {
            actionInProgress = true

            // Login is checked first, so a logged-out user sees the login dialog even for a deal
            // that is not claimable.
            if (loginRequired && !AppPreferences.isLoggedIn(this)) {
                showLoginRequiredDialog()
            } else if (!claimable) {
                showNotClaimableDialog()
            } else {
                // Open the deal details screen
                startActivity(Intent(this, DealDetailScreen::class.java)
                        .putExtra("dealId", dealId)
                        .putExtra("isChildGameDeal", true)
                        .putExtra("gameType", gameType))
                // Finishing takes this activity off the back stack, so going back from the detail
                // screen does not return to the game.
                finish()
            }
        }
    }

    private fun showLoginRequiredDialog() {
        val message =  getString(R.string.login_required_to_play)
        val title =  getString(R.string.login_required)
        DealDialogs.createDialog(this, title, message)
                .setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // The second intent reopens this activity with the same dealDetails.
                        startActivity(createRegisterIntent(Intent(this@ParentDealActivity, ParentDealActivity::class.java)
                                .putExtra("dealDetails", intent.getParcelableExtra<DealDetailsResponse>("dealDetails"))))
                        // Applies the enter and fade transition to the registration screen that
                        // was just started.
                        overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
                    }

                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setOnDismissListener {
                    // Clearing the flag lets a later shake run the checks again once the dialog
                    // closes, whether through OK, Cancel or a tap outside it.
                    actionInProgress = false
                }
                .show()
    }

    private fun showNotClaimableDialog() {
        val message = getString(R.string.not_claimable_message)
        val title = getString(R.string.at_the_store_with_question_mark)
        DealDialogs.createDialog(this, title, message)
                .setPositiveButton(getString(R.string.ok), null)
                .setOnDismissListener {
                    actionInProgress = false
                    // Dismissing this dialog always ends the game screen, because the deal cannot
                    // be claimed here.
                    finish()
                }
                .show()
    }

}
