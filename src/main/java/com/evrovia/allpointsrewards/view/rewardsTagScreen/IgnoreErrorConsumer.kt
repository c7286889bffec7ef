/*
 * An RxJava error consumer that silently drops every Throwable passed to it.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
