package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Fails with [SkippedRegistration] for a [Left] result, emits [Unit] for a [Right] one.
 */
object RegistrationResultMapper : Function<Either<Unit, String>, Single<Unit>> {
    /**
     * The values inside Left and Right are both dropped. Each Left gets a fresh
     * SkippedRegistration, so callers can match on the type.
     */
    override fun apply(it: Either<Unit, String>) =
            when (it) {
                is Left -> Single.error<Unit>(SkippedRegistration())
                is Right -> Single.just(Unit)
            }
}
