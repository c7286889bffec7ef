/*
 * Parcel extensions for nullable boxed values and arrays. Scalars go through writeValue and
 * readValue, which store a type tag, so a null survives the round trip. The array writers put the
 * length first, with -1 for a null array, and writeTypedArray also puts a 0 or 1 presence flag
 * before each element, which is the layout readTypedArray expects.
 */
package com.evrovia.allpointsrewards.view

import android.os.Parcel
import android.os.Parcelable

fun Parcel.writeDouble(double: Double?) {
    writeValue(double)
}

fun Parcel.writeBoolean(boolean: Boolean?) {
    writeValue(boolean)
}

fun Parcel.writeInteger(integer: Int?) {
    writeValue(integer)
}

fun Parcel.writeParcelable(parcelable: Parcelable?) {
    writeParcelable(parcelable, 0)
}

fun Parcel.readNullableDouble(): Double? {
    return readValue(Double::class.javaPrimitiveType?.classLoader) as Double?
}

fun Parcel.readBoolean(): Boolean? {
    return readValue(Boolean::class.javaPrimitiveType?.classLoader) as Boolean?
}

fun Parcel.readInteger(): Int? {
    return readValue(Int::class.javaPrimitiveType?.classLoader) as Int?
}

fun <T : Any> Parcel.writeArray(os: Array<T>?) {
    writeInt(os?.size ?: -1)
    os?.forEach {
        writeValue(it)
    }
}

/**
 * For [a, null] the parcel gets 2, then 1 followed by a's fields, then 0.
 */
fun <T : Parcelable> Parcel.writeTypedArray(os: Array<out T?>?, flags: Int = 0) {
    writeInt(os?.size ?: -1)
    os?.forEach {
        writeInt(if (it == null) 0 else 1)
        it?.writeToParcel(this, flags)
    }
}

/**
 * Unmarshall an array of typed parcelables, preserving nulls
 * */
inline fun <reified T : Parcelable> Parcel.readTypedArray(c: Parcelable.Creator<T>): Array<T?>? {
    val size = readInt()

    // A negative length is the -1 written for a null array.
    if (size < 0) {
        return null
    }

    val os = c.newArray(size)
    for (i in 0 until size) {
        val nonNull = readInt() != 0
        os[i] = if (nonNull) {
            c.createFromParcel(this)
        } else {
            null
        }
    }

    return os
}
