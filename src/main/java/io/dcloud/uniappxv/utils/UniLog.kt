/*
 * Thin forwarders to android.util.Log at the debug, warn and error levels; e also takes an
 * optional throwable.
 */
package io.dcloud.uniappxv.utils

import android.util.Log

object UniLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
