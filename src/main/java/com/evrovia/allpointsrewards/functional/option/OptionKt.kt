package com.evrovia.allpointsrewards.functional.option

/**
 * The inverse of toOption: Some yields its value and None yields null.
 */
fun <A : Any> Option<A>.getOrNull(): A? =
    when (this) {
        is Some -> this.value
        None    -> null
    }

/**
 * "a".toOption() gives Some("a"), and a null receiver gives None.
 */
fun <A: Any> A?.toOption(): Option<A> =
    if (this == null) None else this.some()

fun <A: Any> A.some(): Option<A> = Some(this)

/**
 * None passes through; Some's value goes to f, whose Option is the result.
 */
fun <A : Any, B : Any> Option<A>.flatMap(f: (A) -> Option<B>): Option<B> =
    when (this) {
        is Some -> f(value)
        None    -> None
    }
