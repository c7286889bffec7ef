/*
 * Adapts a Kotlin lambda to an RxJava Consumer by passing each item straight to it.
 */
package com.evrovia.allpointsrewards.view.launcher

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val block: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(item: Any?) {
        block(item)
    }
}
