/*
 * Option case holding a non-null value; equality compares that value, and toString prints
 * Just(value=...).
 */
package com.evrovia.allpointsrewards.functional.option

data class Some<out T : Any>(val value: T) : Option<T>() {
    override fun toString() = "Just(value=$value)"
}
