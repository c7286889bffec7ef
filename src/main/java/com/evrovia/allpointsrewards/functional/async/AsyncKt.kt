/*
 * Runs background off the main thread, then hands its result to block.
 */
package com.evrovia.allpointsrewards.functional.async

fun <A> runAsync(background: () -> A, block: (A) -> Unit) {
    BackgroundTask(background, block).execute()
}
