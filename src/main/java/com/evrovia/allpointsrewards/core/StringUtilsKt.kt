/*
 * Null-tolerant text helpers: a null receiver yields null from split and replace, or false from
 * equalsIgnoreCase, and replace matches case-insensitively.
 */
@file:JvmName("StringUtilsKt")

package com.evrovia.allpointsrewards.core

val CharSequence?.isNotNullOrEmpty: Boolean
    get() = !this.isNullOrEmpty

/**
 * Blank text counts as empty, so "  " gives true here and false from isNotNullOrEmpty.
 */
val CharSequence?.isNullOrEmpty: Boolean
    get() = this == null || this.isBlank()

fun CharSequence?.split(delimiters: String): Array<String>? =
        this?.split(delimiters, ignoreCase = false, limit = 0)?.toList()?.toTypedArray()

infix fun String?.equalsIgnoreCase(other: String?): Boolean = this?.equals(other, ignoreCase = true) ?: false

fun String?.replace(oldValue: String, newValue: String): String? = this?.replace(oldValue, newValue, ignoreCase = true)
