/*
 * Wraps an AuthTokenResponse in an Either by origin: pump responses go on the Left and in-store
 * responses on the Right, so callers can branch on the side.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.model.AuthTokenResponse

fun fromPump(atPump: AuthTokenResponse): Either<AuthTokenResponse, AuthTokenResponse> = Left(atPump)
fun fromStore(inStore: AuthTokenResponse): Either<AuthTokenResponse, AuthTokenResponse> = Right(inStore)
