package com.evrovia.allpointsrewards.view

import io.reactivex.functions.Action

/**
 * Adapts a Kotlin lambda to Action. Its return value is discarded.
 */
internal class FunctionAction(private val function: () -> Any) : Action {
    override fun run() {
        function()
    }
}
