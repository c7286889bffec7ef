/*
 * Sealed base for values that hold either a Left or a Right.
 */
package com.evrovia.allpointsrewards.functional.either

sealed class Either<out A, out B>
