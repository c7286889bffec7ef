/*
 * Wraps an OniSuccessFailInterface response in a Single that fails with OniServiceErrorMessage
 * when Success reads as false.
 */
@file:JvmName("OniSuccessFailInterfaceKt")

package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import io.reactivex.Single

fun <T : OniSuccessFailInterface> T.getOniErrorSingle(): Single<T> {
    // Null Success passes; any other value that is not "true" (case-insensitive), such as "yes",
    // fails.
    if (this.Success?.toBoolean() == false) {
        // The fallback order is Message, then ErrorMessage, then fixed text.
        val tempErrorMessage = this.Message?.nullIfBlank() ?: this.ErrorMessage ?: "Oni Error"
        return Single.error(OniServiceErrorMessage(tempErrorMessage))
    }
    return Single.just(this)
}
