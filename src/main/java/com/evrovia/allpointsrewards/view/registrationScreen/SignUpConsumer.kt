/*
 * Completes a successful sign-up. It logs a Firebase sign_up event, saves login details and the
 * first name locally, resets the drop_send_notification_until preference to 0, and calls
 * PushNotificationTokenService.delete. It then routes the user onward: straight to the next
 * activity unless the response sets ShowRewardIdScreen. In that case it opens mobile ID setup or
 * tag setup first, when either is configured. The SignUp event is sent only after routing.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.preference.PreferenceManager
import com.evrovia.allpointsrewards.core.config.RewardsAccount
import com.evrovia.allpointsrewards.core.config.rewardsAccount
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.ConsumerRequest
import com.evrovia.allpointsrewards.model.CreateConsumerResponse
import com.evrovia.allpointsrewards.model.PushNotificationTokenService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.rewardsAccount.MobileIdActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.riiser.R

import io.reactivex.functions.Consumer

class SignUpConsumer(private val request: ConsumerRequest, private val activity: ProfileActivity)
    : Consumer<CreateConsumerResponse> {
    override fun accept(response: CreateConsumerResponse): Unit = with(response) {
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("sign_up", null)
        // The password comes from the request, while the other identifiers come from the response.
        AppPreferences.saveLogin(true,
                request.Password,
                LoginId,
                ConsumerId,
                EmailId,
                Guid,
                activity)
        AppPreferences.saveUserPreference(activity, FirstName, "login_user_name")

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong(activity.getString(R.string.pref_drop_send_notification_until), 0L).apply()
        PushNotificationTokenService.delete(activity)

        // The ShowRewardIdScreen-false branch and the final fallback both call startNextActivity
        // with Registered and the loginId extra.
        if (!response.ShowRewardIdScreen) {
            activity.startNextActivity(RegisterActivityResult.Registered, Intent().putExtra("loginId", response.LoginId))
        } else if (activity.isMobileIdEnabled) {
            MobileIdActivity.start(activity, null, activity.readIntentExtra())
            activity.setResult(RegisterActivityResult.Registered.ordinal, Intent().putExtra("loginId", response.LoginId))
            activity.finish()
        } else if (activity.rewardsAccount == RewardsAccount.Tag) {
            RewardsTagActivity.start(activity, true, activity.readIntentExtra())
            activity.setResult(RegisterActivityResult.Registered.ordinal, Intent().putExtra("loginId", response.LoginId))
            activity.finish()
        } else {
            activity.startNextActivity(RegisterActivityResult.Registered, Intent().putExtra("loginId", response.LoginId))
        }
        Event.SignUp.send(activity)
        return Unit
    }
}
