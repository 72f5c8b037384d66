/*
 * Stand-in for the native engine's message channel: the pending callbacks of messages sent to
 * the script side.
 */
package io.dcloud.uniappxv.json_bridge.core

import java.util.concurrent.ConcurrentHashMap

object NativeChannel {
    val callbacks = ConcurrentHashMap<Int, (Any?) -> Unit>()

    fun cleanupCallbacksForRuntimeDestroy() {
        callbacks.clear()
    }
}
