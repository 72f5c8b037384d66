/*
 * Main-thread helpers built on the main Looper: a check that throws IllegalStateException when
 * called off the main thread, and runOnUI, which runs a block inline on the main thread and posts
 * it from any other thread.
 */
package io.dcloud.uniappxv.utils

import android.os.Handler
import android.os.Looper

object ThreadManager {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun isUIThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Throws when called off the main thread; the message names the caller.
     */
    fun checkUIThread(message: String) {
        check(isUIThread()) { "$message: not on the UI thread" }
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    fun runOnUI(block: () -> Unit) {
        if (isUIThread()) block() else mainHandler.post(block)
    }
}
