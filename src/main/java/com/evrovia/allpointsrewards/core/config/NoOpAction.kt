/*
 * Action that does nothing, used by saveSidebarLinks as its completion callback.
 */
package com.evrovia.allpointsrewards.core.config

import io.reactivex.functions.Action

internal object NoOpAction : Action {
    override fun run() {}
}
