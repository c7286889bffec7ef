/*
 * Lets a check-in response through only when its ErrorCode is exactly "False"; any other value,
 * including null, becomes getOniErrorSingle().
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import io.reactivex.Single
import io.reactivex.functions.Function

internal object CheckInResponseMapper : Function<CheckInPlaceResponse, Single<CheckInPlaceResponse>> {
    override fun apply(response: CheckInPlaceResponse): Single<CheckInPlaceResponse> {
        return with(response) { when (ErrorCode) {
            "False" -> Single.just(this)

            else -> getOniErrorSingle()
        }
        }
    }
}
