/*
 * A password-change screen for a signed-in user. onCreate injects Retrofit, builds the
 * ChangePasswordService client and binds the two password fields. A button click validates the
 * current password, then the new one. If both pass, it asks locationMixin for a location string,
 * sends it as retailId in putPassword, and shows a progress dialog while the request runs. The
 * subscription is kept in disposable and disposed in onDestroy. Permission and activity results
 * are forwarded to locationMixin so its location request can finish.
 */
package com.evrovia.allpointsrewards.view.changePasswordScreen

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.askLocation
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.di.buildAuthHeader
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.functional.either.flatMap
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.ChangePassword
import com.evrovia.allpointsrewards.model.ChangePasswordService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindLoginPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindNewPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateLoginPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateNewPasswordField
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import retrofit2.HttpException
import retrofit2.Retrofit

class ChangePasswordActivity : AppCompatActivity(), ActivityLocationSource {

    companion object Launcher {

        /**
         * Opens this screen from the given activity; the intent carries no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, ChangePasswordActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Set by apiClient.inject(this) in onCreate; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var retrofit: Retrofit

    /**
     * Overrides the ActivityLocationSource property and is assigned first in onCreate, before any
     * click can call askLocation.
     */
    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var toolbarMixin: ToolbarMixin
    /**
     * Holds the subscription of the most recent password request so onDestroy can dispose it.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_change_password)

        locationMixin = LocationAccessRequester(this)

        (application as AllPointRewardsApplication).apiClient.inject(this)

        // Relies on the inject call just above having set retrofit; moving this line before it
        // would throw.
        val client = retrofit.create(ChangePasswordService::class.java)

        toolbarMixin = ToolbarMixin(this)
        // Shows the up arrow and sets the screen title on the toolbar.
        toolbarMixin.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.change_password)
        }

        val currentPasswordTextField = findViewById<TextInputEditText>(R.id.input_current_password)
        val currentPasswordInputLayout = findViewById<TextInputLayout>(R.id.input_layout_current_password)
        bindLoginPasswordField(currentPasswordTextField, currentPasswordInputLayout)

        val newPasswordTextField = findViewById<TextInputEditText>(R.id.input_new_password)
        val newPasswordLayout = findViewById<TextInputLayout>(R.id.input_layout_new_password)
        bindNewPasswordField(newPasswordTextField, newPasswordLayout)

        val changePasswordButton = findViewById<Button>(R.id.change_password_button)
        changePasswordButton.setOnClickListener {

            // Stored email and password, or empty strings when nothing is stored. These build the
            // auth header, while the typed current password goes only into the request body.
            val currentEmailId = AppPreferences.getEmailId(this) ?: ""
            var currentPassword = AppPreferences.getPassword(this) ?: ""

            // Each flatMap runs only when the step before it returned a right value. So a failed
            // current-password check skips the new-password check and the request.
            UnitRight
                    .flatMap {
                        validateLoginPasswordField(
                                findViewById(R.id.input_current_password),
                                findViewById(R.id.input_layout_current_password)
                        )
                    }
                    .flatMap {
                        validateNewPasswordField(
                                findViewById(R.id.input_new_password),
                                findViewById(R.id.input_layout_new_password)
                        )
                    }
                    .flatMap {
                        // Declared per click so this request's onFinish dismisses the dialog this
                        // same request showed.
                        var progressBar: ProgressDialog? = null
                        // Read once, before the request starts, so the value saved on success is
                        // the one that was sent.
                        val newPassword = findViewById<TextInputEditText>(R.id.input_new_password).text.toString()

                        // The string the location request emits becomes the retailId of the call;
                        // the request is not sent until it arrives.
                        disposable = locationMixin.askLocation()
                                .toSingle()
                                .flatMap(Function { guid: String ->
                                    val result = findViewById<TextInputEditText>(R.id.input_current_password).text.toString()
                                    // The body holds the typed current password and sends the new
                                    // password twice, as the new value and as its repeat.
                                    withConnectivity(
                                            client.putPassword(
                                                    auth = buildAuthHeader(
                                                            currentEmailId,
                                                            currentPassword
                                                    ),
                                                    retailId = guid,
                                                    body = ChangePassword(result, newPassword, newPassword)
                                            ))
                                })
                                .compose(
                                        wrapSingleWithCallbacks(
                                                onSubscribed = {
                                                    progressBar = android.app.ProgressDialog.show(
                                                            this,
                                                            "",
                                                            getString(R.string.processing_with_ellipsis),
                                                            true
                                                    )
                                                },
                                                onFinish = {
                                                    if (!isFinishing)
                                                        progressBar?.dismiss()
                                                }
                                        )
                                )
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer<String> {
                                    // Saves the new password so later auth headers built from
                                    // AppPreferences use it; finish runs only when the success
                                    // dialog is dismissed.
                                    AppPreferences.setPassword(this, newPassword)
                                    finishAndShowMessage(getString(R.string.your_password_has_been_changed)) { finish() }
                                }, Consumer<Throwable> { throwable ->
                                    val unhandledError = Some(throwable).getOrNull()?.let { error ->
                                        when (error) {
                                            is HttpException -> {
                                                // 3xx and 4xx responses other than 401 show the server's message
                                                if (error.code() in 300..400 || error.code() in 402..499) {
                                                    // The dialog has no onDismiss, so the activity stays
                                                    // open for another try. Returning None marks the
                                                    // error as handled. For example, a 404 shows the
                                                    // server's message, while a 401 or a 500 becomes
                                                    // Some and goes to the combined handler.
                                                    finishAndShowMessage(error.message())
                                                    None
                                                } else {
                                                    Some(error)
                                                }
                                            }

                                            else -> Some(error)
                                        }
                                    } ?: None
                                    // Gets only errors not handled above; its finishBlock does
                                    // nothing, so the activity is not closed.
                                    val handleError = createCombinedErrorHandler(finishBlock = { Unit })
                                    unhandledError.getOrNull()?.let(handleError) ?: None
                                })

                        // Ends the chain as a success at once; the request's outcome is reported
                        // only through the subscribe callbacks.
                        UnitRight
                    }
        }

    }

    /**
     * Shows a modal message dialog. Because it is not cancelable, back and outside taps do not
     * close it, so onDismiss normally runs after the OK button, whose null listener still
     * dismisses the dialog.
     */
    private fun finishAndShowMessage(message: String, onDismiss: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .setOnDismissListener(DialogInterface.OnDismissListener { onDismiss?.invoke() })
                .setCancelable(false)
                .show()
    }

    override fun onDestroy() {
        // Disposing stops the request's callbacks, including the dialogs, from running against an
        // activity that is being destroyed.
        disposable?.dispose()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on to the location requester so a flow it started from this activity can
        // continue.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the permission answer to the location requester so it can go on with any location
        // request waiting on it.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
