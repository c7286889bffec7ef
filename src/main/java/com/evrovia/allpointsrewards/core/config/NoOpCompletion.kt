/*
 * Empty action, used by saveSupportedPosConfig as its completion callback.
 */
package com.evrovia.allpointsrewards.core.config

import io.reactivex.functions.Action

internal object NoOpCompletion : Action {
    override fun run() {}
}
