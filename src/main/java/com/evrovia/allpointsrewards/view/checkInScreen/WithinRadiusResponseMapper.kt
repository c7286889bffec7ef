/*
 * Passes a store-radius reply on only when it carries no error code or message and confirms that
 * the device is inside the radius.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import io.reactivex.Single
import io.reactivex.functions.Function

internal object WithinRadiusResponseMapper : Function<DealClaimability, Single<DealClaimability>> {
    override fun apply(response: DealClaimability): Single<DealClaimability> {
        return with(response) {
            when {
                // A null or false IsDeviceWithinStoreRadius also fails. The error then carries
                // ErrorMessage, or an empty message when it is null.
                ErrorCode.isNullOrBlank()
                        && ErrorMessage.isNullOrBlank()
                        && IsDeviceWithinStoreRadius == true -> Single.just(response)

                else -> OniServiceErrorMessage(ErrorMessage.orEmpty())
                        .let { Single.error<DealClaimability>(it) }
            }
        }
    }
}
