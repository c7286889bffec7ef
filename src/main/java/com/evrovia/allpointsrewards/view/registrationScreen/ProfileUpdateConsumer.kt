/*
 * Handles a successful profile update by storing the submitted email in AppPreferences, showing a
 * confirmation alert whose OK button runs the activity's back navigation, and sending the
 * ProfileUpdate event. The event goes out right after show(), before the user taps OK.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.support.v7.app.AlertDialog

import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.ConsumerRequest
import com.evrovia.allpointsrewards.model.ConsumerResponse
import com.evrovia.riiser.R

import io.reactivex.functions.Consumer

class ProfileUpdateConsumer(private val request: ConsumerRequest, private val activity: ProfileActivity) : Consumer<ConsumerResponse> {
    override fun accept(response: ConsumerResponse) {
        // The email is taken from the request, not the response, so the stored value is the one
        // the user submitted.
        AppPreferences.setEmailId(activity, request.EmailId)
        with(AlertDialog.Builder(activity)) {
            setMessage(activity.getString(R.string.your_profile_has_been_updated))
            setPositiveButton(activity.getString(R.string.ok), { dialog, which -> activity.onBackPressed() })
        }.show()
        Event.ProfileUpdate.send(activity)
    }
}
