/*
 * The claim screen. It makes one claim when first created and hands the result to a ClaimFragment.
 * A deal extra means a deal claim sent from the device's current location; otherwise the intent's
 * reward and catalog ids and coordinates make a catalog reward claim. The claim runs behind a
 * progress dialog. onDestroy disposes the claim, releases the wake lock and closes the leave
 * dialog.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.evrovia.allpointsrewards.core.location.getLocation
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.model.ClaimsService
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.PostCatalogRewardClaim
import com.evrovia.allpointsrewards.model.PostDealClaim
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.singleWithProgressDialog
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import retrofit2.Retrofit
import javax.inject.Inject

/**
 * Claims a deal ("DealDetailsResponse", at the device's location) or a catalog reward ("rewardId",
 * "catalogId" and the coordinates) and shows the result in a ClaimFragment. The screen stays lit
 * while the claim's countdown runs.
 */
class ClaimActivity : AppCompatActivity() {

    @Inject
    lateinit var retrofit: Retrofit

    var wakeLock: PowerManager.WakeLock? = null
    var killWakeLock: (() -> Unit)? = null
    var dialog: Dialog? = null
    private var claimDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim)
        AllPointRewardsApplication.getInstance().apiClient.inject(this)
        ToolbarMixin(this).setupToolbar { setTitle(R.string.coupon) }
        // FLAG_SECURE keeps the claim out of screenshots and off non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // SCREEN_BRIGHT_WAKE_LOCK is deprecated, hence the suppression. ON_AFTER_RELEASE keeps the
        // screen on for a short while after release.
        @Suppress("DEPRECATION")
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, "allpoints:claim")
        // Releasing a wake lock that is not held throws, so the isHeld check lets onDestroy call
        // this either way.
        killWakeLock = { wakeLock?.takeIf { it.isHeld }?.release() }

        // A recreated activity keeps its fragment (and the claim already made).
        if (savedInstanceState != null) return
        val claimsService = retrofit.create(ClaimsService::class.java)
        val deal = intent.getParcelableExtra<DealDetailsResponse>("DealDetailsResponse")
        // The id handed to the fragment: the deal's id for a deal, else the rewardId extra.
        val claimId = deal?.dealId ?: intent.getStringExtra("rewardId")
        val catalogId = intent.getStringExtra("catalogId")
        // A deal claim waits for a location fix and sends its latitude, longitude and accuracy as
        // strings. A catalog claim uses the intent's coordinates, and its !! throw if rewardId or
        // catalogId is missing.
        val claim: Single<ClaimData> = if (deal != null)
            getLocation(this).flatMap { PostDealClaim(claimsService, deal.dealId!!, it.latitude.toString(), it.longitude.toString(), it.accuracy.toString()) }
        else
            PostCatalogRewardClaim(claimsService, claimId!!, catalogId!!, intent.getStringExtra("latitude"),
                    intent.getStringExtra("longitude"), intent.getStringExtra("accuracy"))
        // Kept so onDestroy can dispose it. commitAllowingStateLoss lets a result that arrives
        // after state was saved still fill the container. Errors go to the combined handler, which
        // finishes the activity.
        claimDisposable = claim
                .compose(singleWithProgressDialog(getString(R.string.loading_with_ellipsis)))
                .subscribe({ claimData ->
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.claim_container, ClaimFragment.newInstance(claimData, intent.getStringExtra("offerType"), claimId, catalogId))
                            .commitAllowingStateLoss()
                }, { createCombinedErrorHandler(finishBlock = { finish() })(it) })
    }

    /**
     * The toolbar's up arrow goes through the same leave confirmation as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Leaving gives up the claim shown, so the user confirms first.
     */
    override fun onBackPressed() {
        // Kept so onDestroy can dismiss it rather than leak its window.
        dialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.leave_claim_screen_message))
                .setPositiveButton(getString(R.string.continue_text)) { _, _ -> finish() }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
    }

    override fun onDestroy() {
        claimDisposable?.dispose()
        killWakeLock?.invoke()
        dialog?.dismiss()
        super.onDestroy()
    }
}
