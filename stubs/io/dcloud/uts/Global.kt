/*
 * Stand-in for the script runtime library (io.dcloud.uts): the script's globals that the
 * project's code calls (console, setTimeout, Date.now) and its String methods.
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log

object console {
    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}

/** Runs fn on the main thread after delay milliseconds. */
fun setTimeout(fn: () -> Unit, delay: Number) {
    // No timer id comes back, so nothing can cancel the call, where the script's setTimeout
    // returns one.
    Handler(Looper.getMainLooper()).postDelayed(fn, delay.toLong())
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

fun String.toUpperCase(): String = uppercase()

/** Where searchString first occurs, or -1. */
fun String.indexOf(searchString: String): Number = indexOf(searchString, 0)

/** The text between two indexes, clamped to the string and taken in order, as the script does. */
fun String.substring(start: Number, end: Number): String {
    val from = start.toInt().coerceIn(0, length)
    val to = end.toInt().coerceIn(0, length)
    return subSequence(minOf(from, to), maxOf(from, to)).toString()
}
