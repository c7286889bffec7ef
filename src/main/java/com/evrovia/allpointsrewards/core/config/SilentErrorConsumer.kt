/*
 * Error consumer with an empty body, used by saveSupportedPosConfig to discard failures.
 */
package com.evrovia.allpointsrewards.core.config

import io.reactivex.functions.Consumer

internal object SilentErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
