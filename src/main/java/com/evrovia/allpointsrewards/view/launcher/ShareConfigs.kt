/*
 * Builds share configs: default is Right and means no share action, while wrapObservable puts a
 * share function on the Left side.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.UnitRight

val default: Either<() -> Unit, Unit> = UnitRight

@Suppress("unused")
fun wrapObservable(shareObservable: () -> Unit): Either<() -> Unit, Unit> = Left(shareObservable)
