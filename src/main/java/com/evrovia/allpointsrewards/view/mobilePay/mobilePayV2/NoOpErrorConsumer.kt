/*
 * Ignores every error, so failed loader-text emissions end silently.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {}
}
