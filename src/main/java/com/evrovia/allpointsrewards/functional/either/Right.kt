/*
 * Right case; its left type is Nothing, so it fits any Either<A, B>.
 */
package com.evrovia.allpointsrewards.functional.either

class Right<out B>(val right: B) : Either<Nothing, B>()
