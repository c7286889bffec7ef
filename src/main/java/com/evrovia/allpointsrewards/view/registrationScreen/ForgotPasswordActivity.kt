/*
 * Lets the user request a password reset by email. The click handler validates the email field.
 * Only if that passes does it send a request through Retrofit's ConsumerService, using
 * ResponseValidator to turn any response whose Success is not "true" into an error. A progress
 * dialog shows while the request runs, then the screen either shows the returned message and
 * closes or hands the error to the shared handler. Subscriptions go into one CompositeDisposable
 * that is cleared when the activity is destroyed.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.functional.either.flatMap
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.ConsumerService
import com.evrovia.allpointsrewards.model.ConsumerResponse
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateEmailField
import com.evrovia.allpointsrewards.view.showRootWarning
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.forgot_password_activity.*

class ForgotPasswordActivity: AppCompatActivity() {

    private val toolbarHelper = ToolbarMixin(this)
    // Read from the application singleton when the activity object is constructed, so that
    // instance must already exist.
    private val retrofit = AllPointRewardsApplication.getInstance().apiClient.retrofit
    // Holds each request subscription so onDestroy can dispose them together.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password_activity)
        toolbarHelper.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.forgot_password)
        }

        // Null when the launching intent carried no "validEmail" extra; bindEmailField receives it
        // as is.
        val presetEmail = intent.getStringExtra("validEmail")
        bindEmailField(
            presetEmail,
            input_email,
            input_layout_email)

        input_email.requestFocus()
        forgotPasswordButton.setOnClickListener { validateAndSubmit() }

        val analytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.forgotPassword)
        })
    }

    override fun onStart() {
        super.onStart()
        showRootWarning()
    }

    override fun onDestroy() {
        // Disposing before super stops a late response from opening dialogs on a destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }

    private fun validateAndSubmit() {

        // Starting from UnitRight chains validation and submission as Either steps; the request
        // block runs only if validateEmailField yields a right value.
        UnitRight
            .flatMap {
                validateEmailField(input_email, input_layout_email)
            }
            .flatMap {
                val email = input_email.text?.toString()
                val request = ConsumerRequestFactory.createEmailRequest(this, email)
                val service = retrofit.create(ConsumerService::class.java)
                // Shared by both callbacks below; it stays null until the first callback runs,
                // hence the ?. call when dismissing.
                var progress: ProgressDialog? = null
                val subscription = withConnectivity(service.requestPassword(request))
                    .flatMap(ResponseValidator(email, this))
                    .compose(wrapSingleWithCallbacks(
                        {
                            progress = ProgressDialog.show(this, "", getString(R.string.sending_password), true)
                        },
                        {
                            if (!isFinishing) {
                                progress?.dismiss()
                            }
                        }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        val message = response.Message ?: getString(R.string.request_password_successful)
                        // Shows the server message, or the default success text when Message is
                        // null, and finishes the activity whenever the dialog is dismissed.
                        AlertDialog.Builder(this)
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ok), null)
                            .setOnDismissListener { finish() }
                            .show() },
                        { error ->
                            // Hand the failure to the shared error handler
                            val option = Some(error)
                            val errorHandler = createCombinedErrorHandler { }
                            option.getOrNull()?.let(errorHandler) ?: None
                        })

                disposables.add(subscription)
                // The chain returns right as soon as the request is subscribed; success or failure
                // is reported only through the subscribe callbacks.
                UnitRight
            }
    }

    // Runs as the flatMap step after the network call; email is kept only to fill the failure
    // message.
    private class ResponseValidator(val email: String?, val activity: ForgotPasswordActivity): Function<ConsumerResponse, Single<ConsumerResponse>> {
        override fun apply(response: ConsumerResponse): Single<ConsumerResponse> {
            // Only the exact string "true" passes; "false", "TRUE" or a null Success each become
            // an OniServiceErrorMessage routed to the subscribe error branch.
            return if (response.Success != "true") {
                val errorMessage = String.format(activity.getString(R.string.request_password_unsuccessful), email)
                Single.error(OniServiceErrorMessage(errorMessage))
            } else {
                Single.just(response)
            }
        }
    }
}
