/*
 * Runs the sign-in screen. It binds and checks the email and password fields, then sends a
 * credentials request through a Retrofit-built ConsumerService and hands a confirmed login to
 * LoginSuccessHandler. The forgot-password link clears the password and opens another screen,
 * passing the typed email only when it checks as valid. Each submit first clears the shared
 * CompositeDisposable, so only the latest login call stays subscribed, and onDestroy clears it
 * again. A progress dialog is shown and dismissed through callbacks given to
 * wrapSingleWithCallbacks.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.functional.either.flatMap
import com.evrovia.allpointsrewards.functional.either.forEach
import com.evrovia.allpointsrewards.functional.either.recover
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.model.CheckLoginResponse
import com.evrovia.allpointsrewards.model.ConsumerService
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindLoginPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.isEmailValid
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateLoginPasswordField
import com.evrovia.allpointsrewards.view.toggleKeyboard
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Single
import kotlinx.android.synthetic.main.login_activity.*
import retrofit2.Retrofit

class LoginActivity : AppCompatActivity() {

    /**
     * Bound to this activity; setupToolbar in onCreate gives the action bar an up arrow and the
     * log-in title.
     */
    private val toolbarBinder = ToolbarMixin(this)

    /**
     * Read from the application singleton when the activity is constructed; validateAndSubmit
     * builds a ConsumerService from it on every submit.
     */
    private val retrofit: Retrofit = AllPointRewardsApplication.getInstance().apiClient.retrofit

    /**
     * Holds the pending login subscription; clearing it disposes the call, so neither of its
     * consumers runs afterwards.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        toolbarBinder.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.log_in)
        }
        input_email.requestFocus()
        toggleKeyboard()
        sign_in_button.setOnClickListener { validateAndSubmit() }
        forgot_password.setOnClickListener {
            // The password and its error are reset, so the field is blank and free of errors when
            // the user comes back.
            input_password.text?.clear()
            input_layout_password.error = null
            val email = input_email.text.toString()
            // A valid email is handed on; otherwise the screen opens without one
            isEmailValid(email)
                .flatMap { Right(email) }
                .recover { null }
                .forEach {
                    startActivity(createForgotPasswordIntent(it))
                }
            // Zero for both the enter and exit animation switches screens with no transition.
            overridePendingTransition(0, 0)
        }
        // Binds each input to its layout; the email field starts from an empty string.
        bindEmailField("", input_email, input_layout_email)
        bindLoginPasswordField(input_password, input_layout_password)
        // Logs select_content with this screen's name as content_type each time the activity is
        // created.
        AllPointRewardsApplication.getInstance()
            .firebaseAnalytics
            .logEvent("select_content", Bundle().apply { putString("content_type", ScreenNames.login) })
    }

    override fun onDestroy() {
        // Clearing before super.onDestroy stops a pending login from reaching LoginSuccessHandler
        // or the error consumer once the activity is gone.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Starting from UnitRight, email is checked and then password through flatMap. The request is
     * built inside forEach, so it is sent only when both checks leave the chain as Right.
     */
    private fun validateAndSubmit() {
        UnitRight
            .flatMap { validateEmailField(input_email, input_layout_email) }
            .flatMap { validateLoginPasswordField(input_password, input_layout_password) }
            .forEach {
                val password = input_password.text.toString()
                val deviceToken = "0"
                ConsumerRequestFactory
                    .createCredentialsRequest(this, input_email.text.toString(), password)
                    .apply {
                        this.DeviceToken = deviceToken
                        // this@LoginActivity is needed because inside apply, this is the request.
                        RetailerId = this@LoginActivity.getRetailerName()
                    }.let { request ->
                        val progressDialog = arrayOf<ProgressDialog?>(null)
                        val useCase = retrofit
                            .create(ConsumerService::class.java)

                        val showProgress = {
                            progressDialog[0] = ProgressDialog
                                .show(this@LoginActivity, "", getString(R.string.signing_in), true)
                            Unit
                        }

                        // Skips dismissal once the activity is finishing. The slot may still be
                        // null if this runs before showProgress.
                        val dismissProgress = {
                            if (isFinishing.not()) {
                                progressDialog[0]?.dismiss()
                            }
                            Unit
                        }

                        // Disposes any earlier request, so repeated taps on sign in leave only
                        // this one live.
                        disposables.clear()

                        // checkLogin gives a Single, which withConnectivity wraps. flatMap turns a
                        // refused login into an error, and compose adds the progress callbacks.
                        // observeOn then delivers both success and failure on the main thread,
                        // where the success handler finishes the activity.
                        request
                            .let(useCase::checkLogin)
                            .let { withConnectivity(it) }
                            .flatMap(Function<CheckLoginResponse, Single<CheckLoginResponse>> { loginResponse ->
                                if (loginResponse.loginStatus == "true") {
                                    Single.just(loginResponse)
                                } else {
                                    Single.error(OniServiceErrorMessage(getString(R.string.invalid_user)))
                                }
                            })
                            .compose(wrapSingleWithCallbacks(showProgress, dismissProgress))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                LoginSuccessHandler(password, this),
                                Consumer<Throwable> { error ->
                                    Some(error)
                                        .flatMap(createCombinedErrorHandler {})
                                }
                            )
                            .let(disposables::add)
                    }
            }
    }
}
