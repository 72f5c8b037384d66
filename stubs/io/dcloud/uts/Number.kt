/*
 * Stand-in for the script runtime library (io.dcloud.uts): the Number operators, comparisons and
 * text conversions, parseFloat and Math that the project's code calls. Whole numbers stay whole
 * (Int while they fit), anything else is a Double, as script numbers behave.
 */
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() * other.toLong()) else toDouble() * other.toDouble()

/** Script division: 7 / 2 is 3.5, 6 / 2 stays the whole 3, x / 0 is Infinity or NaN. */
operator fun Number.div(other: Number): Number =
    if (isWhole() && other.isWhole() && other.toLong() != 0L && toLong() % other.toLong() == 0L) {
        whole(toLong() / other.toLong())
    } else {
        toDouble() / other.toDouble()
    }

/**
 * Double.compareTo sorts NaN above every number and equal to itself, so NaN > 1 holds here, where
 * every script comparison with NaN is false.
 */
operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.unaryMinus(): Number = if (isWhole()) whole(-toLong()) else -toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.dec(): Number = this - 1

/** Compares by value, so the Int 0 equals the Double 0.0; NaN equals nothing. */
fun numberEquals(a: Number, b: Number): Boolean =
    if (a.isWhole() && b.isWhole()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

@JvmName("numberEqualsTo")
fun Number.numberEquals(other: Number): Boolean = numberEquals(this, other)

/**
 * A value's text as the script's toString(radix) gives it: whole numbers (a Double too, when it
 * holds one) in the radix, other numbers as decimals, anything else its plain toString().
 */
fun Any.toString(radix: Number): String {
    if (this !is Number) return toString()
    if (isWhole()) return java.lang.Long.toString(toLong(), radix.toInt())
    val value = toDouble()
    return if (value == value.toLong().toDouble()) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}

fun Any?.toString_number_nullable(radix: Number): String = this?.toString(radix) ?: "null"

private val leadingFloat = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

/** The number at the start of the text ("12px" gives 12), or NaN when it starts with none. */
fun parseFloat(text: String): Number {
    val match = leadingFloat.find(text.trimStart()) ?: return Double.NaN
    return match.value.toDouble()
}

fun isNaN(value: Number): Boolean = value.toDouble().isNaN()

object Math {
    // With no values reduce throws, where the script's Math.max gives -Infinity and Math.min gives
    // Infinity.
    fun max(vararg values: Number): Number = values.reduce { a, b -> if (b > a) b else a }

    fun min(vararg values: Number): Number = values.reduce { a, b -> if (b < a) b else a }

    fun abs(value: Number): Number = if (value.isWhole()) whole(kotlin.math.abs(value.toLong())) else kotlin.math.abs(value.toDouble())

    /** Halves round up, as in the script: 2.5 gives 3, -2.5 gives -2. */
    fun round(value: Number): Number {
        if (value.isWhole()) return value
        val rounded = kotlin.math.floor(value.toDouble() + 0.5)
        return if (rounded.isNaN() || rounded.isInfinite()) rounded else whole(rounded.toLong())
    }
}
