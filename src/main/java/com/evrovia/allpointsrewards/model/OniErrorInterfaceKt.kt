/*
 * Wraps any OniErrorInterface response in an RxJava Single that either emits the response
 * unchanged or fails with OniServiceErrorMessage; the property below runs the same check.
 */
@file:JvmName("OniErrorInterfaceKt")

package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import io.reactivex.Single

fun <T : OniErrorInterface> T.getOniErrorSingle(): Single<T> {
    // A null code with a null or blank message passes, and so does code "False"; ErrorCode "0" or
    // message "Timeout" fails.
    if (this.ErrorCode?.equals("False") == false || this.ErrorMessage?.isBlank() == false) {
        return Single.error(OniServiceErrorMessage(this.ErrorMessage, this.ErrorCode))
    }
    return Single.just(this)
}

@get:JvmName("oniErrorSingleOf")
val <T : OniErrorInterface> T.oniErrorSingle: Single<T> get() = getOniErrorSingle()
