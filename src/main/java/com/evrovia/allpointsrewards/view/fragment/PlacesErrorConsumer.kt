/*
 * Handles a failed favorites load: a service error message replaces the list with its text, and
 * any other throwable is passed to an error handler built from the activity.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.support.v4.app.FragmentActivity
import android.view.View

import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler

import io.reactivex.functions.Consumer

class PlacesErrorConsumer(private val activity: FragmentActivity, private val fragment: FavoritePlacesFragment) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        showError(t)
    }

    private fun showError(e: Throwable) {
        // Service error messages are shown in place of the list; any other error goes to the shared handler
        val unhandled: Option<Throwable> = Some(e).getOrNull()?.let {
            if (it is OniServiceErrorMessage) {
                fragment.errorTextView.visibility = View.VISIBLE
                fragment.listView.visibility = View.GONE
                fragment.errorTextView.text = it.message
                None
            } else {
                Some(it)
            }
        } ?: None
        // The handler is created with an empty finishBlock.
        val handler = activity.createCombinedErrorHandler(finishBlock = { })
        // The handler runs only for errors that are not service messages; a service error leaves
        // unhandled as None.
        unhandled.getOrNull()?.let(handler)
    }
}
