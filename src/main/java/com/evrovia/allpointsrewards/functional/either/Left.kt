/*
 * Left case; its right type is Nothing, so it fits any Either<A, B>.
 */
package com.evrovia.allpointsrewards.functional.either

class Left<out A>(val left: A) : Either<A, Nothing>()
