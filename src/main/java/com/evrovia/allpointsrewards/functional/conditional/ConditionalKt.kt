/*
 * whenTrue maps true to Unit and false to null; ifNotNull yields value only for a non-null
 * receiver.
 */
package com.evrovia.allpointsrewards.functional.conditional

fun whenTrue(condition: Boolean) = if (condition) Unit else null

infix fun <A, B> A?.ifNotNull(value: B): B? =
        if (this == null) null else value
