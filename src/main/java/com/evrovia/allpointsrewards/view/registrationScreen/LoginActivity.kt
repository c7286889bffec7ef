package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.model.CheckLoginResponse
import com.evrovia.allpointsrewards.model.ConsumerService
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.showMessageOrBackground
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindLoginPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateEmail
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateLoginPasswordField
import com.evrovia.allpointsrewards.view.toggleKeyboard
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.a_2
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.t
import kotlinx.android.synthetic.main.login_activity.*
import retrofit2.Retrofit

class LoginActivity : AppCompatActivity() {

    private val toolbarBinder = ToolbarMixin(this)

    private val retrofit: Retrofit = AllPointRewardsApplication.instance.apiClient.retrofit

    private val disposables: a_2 = a_2()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        toolbarBinder.setupToolbar {
            it.a(true)
            it.a(getString(R.string.log_in))
        }
        input_email.requestFocus()
        toggleKeyboard(this)
        sign_in_button.setOnClickListener { validateAndSubmit() }
        forgot_password.setOnClickListener {
            input_password.text?.clear()
            input_layout_password.error = null
            val email = input_email.text.toString()
            // A valid email is handed on; otherwise the screen opens without one
            validateEmail(this, email)
                .flatMap { Right(email) }
                .recover { null }
                .forEach {
                    startActivity(ForgotPasswordIntents.createForgotPasswordIntent(this, it))
                }
            overridePendingTransition(0, 0)
        }
        bindEmailField(this, "", input_email, input_layout_email)
        bindLoginPasswordField(this, input_password, input_layout_password)
        AllPointRewardsApplication.instance
            .firebaseAnalytics
            .logEvent("select_content", Bundle().apply { putString("content_type", ScreenNames.login) })
    }

    private fun validateAndSubmit() {
        UnitRight
            .flatMap { validateEmailField(this, input_email, input_layout_email) }
            .flatMap { validateLoginPasswordField(this, input_password, input_layout_password) }
            .forEach {
                val password = input_password.text.toString()
                val deviceToken = "0"
                ConsumerRequestFactory
                    .createCredentialsRequest(this, input_email.text.toString(), password)
                    .apply {
                        this.deviceToken = deviceToken
                        retailerId = getRetailerName(this@LoginActivity)
                    }.let { request ->
                        val progressDialog = arrayOf<ProgressDialog?>(null)
                        val useCase = retrofit
                            .create(ConsumerService::class.java)

                        val showProgress = {
                            progressDialog[0] = ProgressDialog
                                .show(this@LoginActivity, "", getString(R.string.signing_in), true)
                            Unit
                        }

                        val dismissProgress = {
                            if (isFinishing.not()) {
                                progressDialog[0]?.dismiss()
                            }
                            Unit
                        }

                        disposables.c()

                        request
                            .let(useCase::checkLogin)
                            .let { withConnectivity(it) }
                            .a(Function<CheckLoginResponse, t<CheckLoginResponse>> { loginResponse ->
                                if (loginResponse.loginStatus == "true") {
                                    t.a(loginResponse)
                                } else {
                                    t.a(OniServiceErrorMessage(getString(R.string.invalid_user)))
                                }
                            })
                            .a(wrapSingleWithCallbacks(showProgress, dismissProgress))
                            .a(AndroidSchedulers.mainThread())
                            .a(
                                LoginSuccessHandler(password, this),
                                Consumer<Throwable> { error ->
                                    error
                                        .just<Throwable>()
                                        .flatMap(showMessageOrBackground {})
                                }
                            )
                            .let(disposables::a)
                    }
            }
    }
}
