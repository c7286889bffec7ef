/*
 * An RxJava error consumer that swallows every Throwable passed to it.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        //ignore everything!
    }
}
