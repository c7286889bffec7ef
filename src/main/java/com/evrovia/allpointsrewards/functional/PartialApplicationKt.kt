/*
 * Turns multi-argument functions into ones that take fewer arguments. curry splits a two-argument
 * function into a chain of single-argument ones, and the bindFirst variants fix leading arguments,
 * returning a function of the remaining ones.
 */
package com.evrovia.allpointsrewards.functional

fun <T, U, P> curry(fn: (T, U) -> P): (T) -> (U) -> P = { t -> { u -> fn(t, u) } }

fun <T, U, P> bindFirst(fn: (T, U) -> P, param: T): (U) -> P {
   return { fn(param, it) }
}

fun <T, U, P, L> bindFirstTwo(fn: (T, U, P) -> L, param1: T, param2: U): (P) -> L {
    return { fn(param1, param2, it) }
}

fun <T, U, P, L, E> bindFirstThree(fn: (T, U, P, L) -> E, param1: T, param2: U, param3: P): (L) -> E {
    return { fn(param1, param2, param3, it) }
}

fun <T, U, P, L, E, S> bindFirstThreeToTwoArgs(fn: (T, U, P, L, E) -> S, param1: T, param2: U, param3: P): (L, E) -> S {
    return { it1, it2 -> fn(param1, param2, param3, it1, it2) }
}
