/*
 * Wraps two lambdas in an AsyncTask: doInBackground runs background on a worker thread, and
 * onPostExecute passes its result to block on the main thread.
 */
package com.evrovia.allpointsrewards.functional.async

import android.os.AsyncTask

internal class BackgroundTask<A> (private val background: () -> A,
                                  private val block: (A) -> Unit):
        AsyncTask<Void, Void, A>() {

    override fun doInBackground(vararg w: Void?) = background()

    override fun onPostExecute(result: A) = block(result)
}
