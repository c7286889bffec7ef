package com.evrovia.allpointsrewards.functional.option

/**
 * The inverse of toOption: Some yields its value and None yields null.
 */
val <A : Any> Option<A>.getOrNull: A? get() =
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
