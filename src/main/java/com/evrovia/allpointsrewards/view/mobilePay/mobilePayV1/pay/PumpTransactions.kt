/*
 * Asks for a PIN of up to four digits in a dialog, then runs the V1 payment: it requests an auth
 * token, fails on any non-zero error id, keeps the token and branches on whether the pay location
 * is a pump. The branch travels as an Either built by fromPump or fromStore. The first fold branch
 * handles the pump: it activates the chosen pump and then opens the transaction complete screen.
 * The second branch handles the store and shows a QR code for the cashier. Every input comes from
 * the dialog's arguments, and the request is disposed when the hosting activity is destroyed, not
 * when the dialog is.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import com.evrovia.allpointsrewards.core.config.getZiplineMerchantId
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.fold
import com.evrovia.allpointsrewards.model.ActivateStorePump
import com.evrovia.allpointsrewards.model.AuthToken
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.GenerateQRBitmap
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.saveZiplineInstance
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen.PumpTransactionCompleteActivity
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.singleWithProgressDialog
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object PumpTransactions {
    /**
     * Asks for the PIN of the mobile pay account, then authorises the pump or shows the in-store code.
     */
    val pumpTransactionAdapter = PayDialogFragment
}

/**
 * The "payDialog" that PayActivity dismisses when it stops.
 */
class PayDialogFragment : DialogFragment() {

    companion object {
        // Deals of this category are shown near the store once the pump is authorised.
        private const val PUMP_DEALS_CATEGORY = 590

        /**
         * Missing optional values are stored as 0, 0.0 or an empty string, so pay reads pump
         * number 0 and empty ids instead of null.
         */
        fun show(activity: AppCompatActivity, location: PayActivity.Companion.Location, cardName: String?, pumpNumber: Int?,
                 storeId: String?, storeCode: String?, lat: Double?, lng: Double?, emailid: String?, accuracy: Float?) =
                PayDialogFragment().apply {
                    // Arguments survive recreation of the fragment, so onCreateDialog and pay read
                    // everything from this bundle.
                    arguments = Bundle().apply {
                        putSerializable("location", location)
                        putString("cardName", cardName)
                        putInt("pumpNumber", pumpNumber ?: 0)
                        putString("storeId", storeId ?: "")
                        putString("storeCode", storeCode ?: "")
                        putDouble("lat", lat ?: 0.0)
                        putDouble("lng", lng ?: 0.0)
                        putString("emailid", emailid ?: "")
                    }
                }.show(activity.supportFragmentManager, "payDialog")
    }

    /**
     * Assumes the host is PayActivity and that show set the arguments; if either does not hold,
     * this throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val payActivity = activity as PayActivity
        val args = arguments!!
        val pin = EditText(payActivity).apply {
            id = R.id.pin
            // A number pad with masked digits; the length filter caps the entry at four
            // characters.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        // The PIN is read only when Pay is tapped; Cancel just dismisses the dialog.
        return AlertDialog.Builder(payActivity)
                .setTitle(args.getString("cardName"))
                .setMessage(R.string.enter_pin)
                .setView(pin)
                .setPositiveButton(R.string.pay) { _, _ -> pay(payActivity, args, pin.text.toString()) }
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    /**
     * A token with a non-zero error id fails with its message; a good one is kept for the receipts.
     */
    private fun pay(activity: PayActivity, args: Bundle, pin: String) {
        val merchantId = activity.getZiplineMerchantId()
        // Any location other than PUMP takes the in-store path.
        val atPump = args.getSerializable("location") == PayActivity.Companion.Location.PUMP
        val service = activity.ziplineService60SecondTimeout
        // Built up front from the arguments. In the store case it is still passed along, carrying
        // pump number 0 when none was given.
        val pump = StorePump(args.getInt("pumpNumber"), args.getString("storeId")!!, args.getString("storeCode")!!)
        // The last AuthToken flag is true only for an in-store payment. Example: a token whose
        // Error.ID is 3 becomes a ZipLineError with its message, and the token is neither saved
        // nor used for pump activation.
        val disposable = activity.withConnectivity(service.getAuthToken(AuthToken(args.getString("emailid")!!, pin, merchantId, !atPump)))
                .flatMap { token ->
                    if (token.Error.ID != 0) Single.error<Either<AuthTokenResponse, AuthTokenResponse>>(ZipLineError(token.Error.Message))
                    else Single.just(if (atPump) fromPump(token) else fromStore(token)).doOnSuccess { token.saveZiplineInstance() }
                }
                .flatMap { token ->
                    token.fold({ atPumpToken ->
                        activity.withConnectivity(service.activateStorePump(ActivateStorePump(atPumpToken.Token, pump, merchantId)))
                                .flatMap {
                                    // A refused activation also fails the chain, so no complete
                                    // screen opens. On success the original Either is passed on
                                    // unchanged.
                                    if (it.Error.ID != 0) Single.error<Either<AuthTokenResponse, AuthTokenResponse>>(ZipLineError(it.Error.Message))
                                    else Single.just(token)
                                }
                    }, { Single.just(token) })
                }
                .compose(activity.singleWithProgressDialog(activity.getString(R.string.authorizing_with_ellipsis)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    token.fold({
                        // Deals of PUMP_DEALS_CATEGORY are shown near the store's position; lat
                        // and lng are 0.0 when show received nulls.
                        PumpTransactionCompleteActivity.start(activity, PUMP_DEALS_CATEGORY,
                                CancelCardTransaction(it.SessionID, it.Token, pump, merchantId), args.getDouble("lat"), args.getDouble("lng"))
                    }, { showStoreCode(activity, it) })
                }, { activity.createCombinedErrorHandler {}(it) })
        // The AlertDialog is already dismissed once its button is tapped, so the request is tied
        // to the activity's lifetime instead.
        disposeOnDestroy(activity, disposable)
    }

    private fun disposeOnDestroy(activity: Activity, disposable: Disposable) {
        // The callback is application-wide, so it ignores every other activity. After disposing it
        // unregisters itself, so it acts only once.
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(a: Activity) {
                if (a !== activity) return
                disposable.dispose()
                a.application.unregisterActivityLifecycleCallbacks(this)
            }
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
        })
    }

    /**
     * In store, the cashier scans the pseudo card number (or the token when there is none).
     */
    private fun showStoreCode(activity: PayActivity, token: AuthTokenResponse) {
        val code = ImageView(activity)
        // 0xFF000000 is opaque black in ARGB. The pseudo card number is used when present;
        // otherwise the token is used.
        GenerateQRBitmap(code, 0xFF000000.toInt(), token.PseudoCardNumber?.CardNumber ?: token.Token).execute()
        AlertDialog.Builder(activity)
                .setTitle(R.string.pay_in_the_store)
                .setMessage(R.string.pay_in_store_code_message)
                .setView(code)
                .setPositiveButton(R.string.done, null)
                .show()
    }
}
