/*
 * Analytics events, each with a display name, that are handed to MixpanelService as Parcelable
 * Intent extras. send and sendWithProperties start the service with the event and a fixed action,
 * and the latter also attaches properties built by buildBundle. Each event is parcelled as its
 * constant name and read back with valueOf.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

enum class Event(val value: String) : Parcelable {
    OfferViewed("Offer Viewed"),
    PlaceViewed("Place Viewed"),
    OfferClaimed("Offer Claimed"),
    AppLaunch("App Launch"),
    SignUp("Sign Up"),
    SignIn("Sign In"),
    SignOut("Sign Out"),
    ProfileUpdate("Profile Update"),
    CheckIn("Check In"),
    OnboardingViewed("Onboarding Viewed"),
    HomescreenNotificationClicked("Home Screen Notification Clicked"),
    PushNotificationClicked("Notification Clicked"),
    GameOverlay("Game Viewed"),
    Feedback("Left Feedback"),
    FeedbackRequest("Feedback Request"),
    MobileIdViewed("Mobile ID Viewed");

    fun send(context: Context) {
        // The cast selects the Parcelable putExtra overload, because an enum is also Serializable
        // and the call would not resolve to a single overload without it.
        context.startService(Intent(context, MixpanelService::class.java)
            .putExtra(eventExtra, this as Parcelable)
            .setAction("com.evrovia.riiser.core.action.MIXPANEL_SEND"))
    }

    fun sendWithProperties(context: Context, props: Map<String, Any?>) {
        context.startService(Intent(context, MixpanelService::class.java)
            .putExtra(eventExtra, this as Parcelable)
            .putExtra(propsExtra, props.buildBundle())
            .setAction("com.evrovia.riiser.core.action.MIXPANEL_SEND"))
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // toString gives the constant name, such as "OfferViewed" rather than "Offer Viewed", so
        // renaming a constant breaks reading parcels written under the old name.
        dest.writeString(toString())
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Event> = object : Parcelable.Creator<Event> {
            override fun createFromParcel(source: Parcel): Event = Event.valueOf(source.readString())
            override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
        }
    }
}
