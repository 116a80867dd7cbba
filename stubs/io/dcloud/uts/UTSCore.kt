/*
 * Stand-in for the uni-app UTS runtime: the JavaScript-like types and functions that UTS code
 * compiles to on Android (objects, arrays, numbers, strings, regular expressions, Date, JSON,
 * console and ArrayBuffer).
 */
package io.dcloud.uts

import android.util.Log

open class UTSObject

open class UTSJSONObject : UTSObject()

/** Marks a field that JSON output always carries. */
@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    fun includes(item: T): Boolean = contains(item)
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

// Numbers follow JavaScript: whole numbers stay whole under +, - and *, and / gives a fraction.
private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() + other.toLong() else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() - other.toLong() else toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() * other.toLong() else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: String): String = toString() + other

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** The UTF-16 code unit at index, or null past the end. */
fun String.charCodeAt(index: Number): Number? = getOrNull(index.toInt())?.code

/** A JavaScript regular expression; flag g replaces every match, i ignores case, m is multi-line. */
class UTSRegExp(pattern: String, val flags: String) {
    val regex = Regex(pattern, buildSet {
        if ('i' in flags) add(RegexOption.IGNORE_CASE)
        if ('m' in flags) add(RegexOption.MULTILINE)
    })
}

fun String.replace(regExp: UTSRegExp, replacement: String): String =
    if ('g' in regExp.flags) regExp.regex.replace(this, replacement)
    else regExp.regex.replaceFirst(this, replacement)

object Date {
    /** Milliseconds since the epoch. */
    @JvmStatic
    fun now(): Number = System.currentTimeMillis()
}

object JSON {
    @JvmStatic
    fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(value)
}

object console {
    private fun text(args: Array<out Any?>) = args.joinToString(" ")

    @JvmStatic
    fun log(vararg args: Any?) {
        Log.i("console", text(args))
    }

    @JvmStatic
    fun error(vararg args: Any?) {
        Log.e("console", text(args))
    }
}

/** A fixed-length run of bytes; the plug-in only names the type. */
class ArrayBuffer
