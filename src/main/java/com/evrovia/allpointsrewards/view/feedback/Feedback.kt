package com.evrovia.allpointsrewards.view.feedback

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * The feedback forms. subjects holds the subject question id and its (option id, text) choices,
 * rating the rating question id and the value behind one to five stars. toString() is the form
 * type sent with the answers.
 */
enum class Feedback(val title: String,
                    val subjects: Pair<Int, List<Pair<Int, String>>>,
                    val rating: Pair<Int, List<Int>>) : Parcelable {
    App("How would you rate the app?", 1 to listOf(1 to "General", 2 to "Something is not working", 3 to "Suggestion"), 2 to (1..5).toList()),
    Deal("How would you rate this deal?", 3 to listOf(4 to "Deal", 5 to "Store", 6 to "Other"), 4 to (1..5).toList()),
    Place("How would you rate this place?", 5 to listOf(7 to "Place", 8 to "Service", 9 to "Other"), 6 to (1..5).toList()),
    Reward("How would you rate this reward?", 7 to listOf(10 to "Reward", 11 to "Claiming", 12 to "Other"), 8 to (1..5).toList());

    /**
     * Opens the feedback form for the deal, place or reward with this id (0 for the app), its name
     * shown as the subtitle.
     */
    fun newIntent(context: Context, entityId: Int, subtitle: String): Intent =
            Intent(context, FeedbackActivity::class.java)
                    .putExtra("FeedbackKey", this as Parcelable)
                    .putExtra("FeedbackActivityEntityIdKey", entityId)
                    .putExtra("FeedbackActivitySubtitleKey", subtitle)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = FeedbackCreator()
    }
}
