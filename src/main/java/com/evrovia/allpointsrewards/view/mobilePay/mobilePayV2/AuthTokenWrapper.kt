/*
 * RxJava flatMap-style function that lifts a token response into an already completed Single
 * holding it inside Some.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Wraps the token response in [Some].
 */
internal object AuthTokenWrapper :
        Function<AuthTokenResponse, Single<Some<AuthTokenResponse>>> {
    /**
     * Single.just emits on subscribe, and the response itself is not altered.
     */
    override fun apply(it: AuthTokenResponse): Single<Some<AuthTokenResponse>> = Single.just(Some(it))
}
