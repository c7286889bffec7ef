/*
 * Sealed optional type whose cases include Some, holding a non-null value, and None.
 */
package com.evrovia.allpointsrewards.functional.option

sealed class Option<out T>
