/*
 * Stand-in for the native engine's table of script methods that native code may call back, by
 * runtime id.
 */
package io.dcloud.uniappxv.js_invoke

import java.util.concurrent.ConcurrentHashMap

object JSMethodInvoke {
    val methods = ConcurrentHashMap<Int, MutableMap<String, (Array<Any?>) -> Any?>>()

    fun clearApp(runtimeId: Int) {
        methods.remove(runtimeId)
    }
}
