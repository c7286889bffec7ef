/*
 * An RxJava Consumer of Throwable that discards every error passed to it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import io.reactivex.functions.Consumer

internal object ErrorConsumer : Consumer<Throwable> {
    // Errors are ignored.
    override fun accept(error: Throwable) {}
}
