package com.evrovia.allpointsrewards.functional.either

/**
 * Right-biased: a Left passes through every step below untouched, except failureMap and recover.
 */
fun <A, B, C> Either<A, B>.flatMap(f: (B) -> Either<A, C>): Either<A, C> =
    when (this) {
        is Left -> this
        is Right -> f(right)
    }

fun <A, B, C> Either<A, B>.map(f: (B) -> C): Either<A, C> = flatMap { Right(f(it)) }

fun <A, B, C> Either<A, B>.failureMap(f: (A) -> C): Either<C, B> =
    when (this) {
        is Left -> Left(f(left))
        is Right -> this
    }

fun <A, B, C> Either<A, B>.fold(l: (A) -> C, r: (B) -> C): C =
    when (this) {
        is Left -> l(left)
        is Right -> r(right)
    }

/**
 * Turns a Left into a Right of f's value, so the result always holds a Right.
 */
fun <A, B> Either<A, B>.recover(f: (A) -> B): Either<A, B> = fold({ Right(f(it)) }, { this })

fun <A, B> Either<A, B>.forEach(f: (B) -> Unit) {
    if (this is Right) f(right)
}
