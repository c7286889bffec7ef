package com.evrovia.allpointsrewards.view

import io.reactivex.b.f

/**
 * Adapts a Kotlin lambda to f. Its return value is discarded.
 */
internal class FunctionAction(private val function: () -> Any) : f {
    override fun a() {
        function()
    }
}
