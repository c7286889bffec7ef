/*
 * Adapts a ProfileDetailResponse into a Single through getOniErrorSingle, so this object can be
 * used as an RxJava flatMap step when loading profile details.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import com.evrovia.allpointsrewards.model.ProfileDetailResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle

import io.reactivex.Single
import io.reactivex.functions.Function

object ProfileDetailErrorMapper : Function<ProfileDetailResponse, Single<ProfileDetailResponse>> {
    override fun apply(it: ProfileDetailResponse): Single<ProfileDetailResponse> = it.getOniErrorSingle()
}
