/*
 * Stand-in for the script runtime library (io.dcloud.uts): the Number operators that the
 * project's code calls. Whole numbers stay whole (Int while they fit), anything else is a Double,
 * as script numbers behave.
 */
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()
