/*
 * Shared Right holding Unit, for Either results that carry no value.
 */
package com.evrovia.allpointsrewards.functional.either

val UnitRight: Either<Nothing, Unit> = Right(Unit)
