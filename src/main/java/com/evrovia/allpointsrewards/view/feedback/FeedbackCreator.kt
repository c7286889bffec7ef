/*
 * Rebuilds a Feedback from a parcel by reading the constant's name as a string. If valueOf throws
 * for that name, the error is logged and Feedback.App is returned instead.
 */
package com.evrovia.allpointsrewards.view.feedback

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.logException

class FeedbackCreator : Parcelable.Creator<Feedback> {
  override fun createFromParcel(source: Parcel): Feedback = fromParcel(source)
  override fun newArray(size: Int): Array<Feedback?> = newFeedbackArray(size)

  fun fromParcel(source: Parcel): Feedback {
    val feedback: Feedback? = try {
      Feedback.valueOf(source.readString())
    } catch (e: Throwable) {
      logException(e)
      null
    }
    return feedback ?: Feedback.App
  }

  /**
   * The array is filled with nulls, as Parcelable.Creator expects from newArray.
   */
  fun newFeedbackArray(size: Int): Array<Feedback?> = arrayOfNulls(size)
}
