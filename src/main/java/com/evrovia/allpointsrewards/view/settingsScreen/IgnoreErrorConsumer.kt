/*
 * An RxJava error consumer whose accept forwards to ignoreError, which does nothing, so every
 * error is dropped.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    fun ignoreError(t: Throwable) {

    }
}
