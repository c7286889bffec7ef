/*
 * An RxJava error consumer that passes each Throwable to logException through logError, which can
 * also be called directly.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import com.evrovia.allpointsrewards.view.logException
import io.reactivex.functions.Consumer

internal object LogErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logError(t)
    }

    fun logError(t: Throwable) {
        logException(t)
    }
}
