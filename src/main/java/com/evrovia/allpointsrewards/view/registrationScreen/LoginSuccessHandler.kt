/*
 * Completes a successful sign-in. It logs a login analytics event, stores the credentials and
 * profile fields from the response, resets a notification preference to 0, and deletes a push
 * token through PushNotificationTokenService. It then closes LoginActivity with a Registered
 * result that carries the loginId. LoginActivity subscribes it as the success consumer of its
 * login Single and passes in the typed password, since the server reply does not carry it.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.preference.PreferenceManager
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.CheckLoginResponse
import com.evrovia.allpointsrewards.model.PushNotificationTokenService
import com.evrovia.allpointsrewards.view.finishWithResult
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R
import io.reactivex.functions.Consumer

class LoginSuccessHandler<T>(
    private val password: String,
    private val activity: LoginActivity
) : Consumer<T> {
    /**
     * T is cast to CheckLoginResponse, so any other value throws ClassCastException before
     * anything is saved.
     */
    override fun accept(loginResponse: T) =
        handleLoginResponse(loginResponse as CheckLoginResponse)

    /**
     * Handles the login response resulting from submitting the login form
     * @param loginResponse Response from the server for login
     */
    fun handleLoginResponse(loginResponse: CheckLoginResponse) {
        AllPointRewardsApplication
            .getInstance()
            .firebaseAnalytics
            .logEvent("login", null)
        AppPreferences.saveLogin(
            true,
            password,
            loginResponse.loginID,
            loginResponse.consumerId,
            loginResponse.email,
            loginResponse.guid,
            activity
        )
        AppPreferences.saveUserPreference(activity, loginResponse.firstName, "login_user_name")
        PreferenceManager
            .getDefaultSharedPreferences(activity)
            .edit()
            .putLong(activity.getString(R.string.pref_drop_send_notification_until), 0L)
            .apply()
        PushNotificationTokenService.delete(activity)
        // The result code is the enum's ordinal, so the caller must compare against
        // RegisterActivityResult.Registered.ordinal.
        activity.let { loginActivity ->
            loginActivity.finishWithResult(
                nextActivity = loginActivity.intent.extras.get(Intent.EXTRA_INTENT).let {
                    // Only an Intent stored under EXTRA_INTENT becomes the next activity; a
                    // missing extra or any other type gives null.
                    if (it is Intent) {
                        it
                    } else {
                        null
                    }
                },
                resultCode = RegisterActivityResult.Registered.ordinal,
                resultData = Intent().putExtra("loginId", loginResponse.loginID)
            )
            loginActivity.overridePendingTransition(0, 0)
            Event.SignIn.send(loginActivity)
        }
    }
}
