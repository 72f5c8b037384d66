/*
 * Stand-in for the native engine's event manager: the app and key event listeners that the
 * script side registers, by runtime id. The script side's stand-in (a test) adds them.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniKeyEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object CEventManager {
    private val appListeners = ConcurrentHashMap<Int, ConcurrentHashMap<String, CopyOnWriteArrayList<(UniAppEvent) -> Unit>>>()
    private val keyListeners = ConcurrentHashMap<Int, ConcurrentHashMap<String, CopyOnWriteArrayList<(UniKeyEvent) -> Boolean>>>()

    fun addAppEventListener(runtimeId: Int, type: String, listener: (UniAppEvent) -> Unit) {
        appListeners.getOrPut(runtimeId) { ConcurrentHashMap() }.getOrPut(type) { CopyOnWriteArrayList() }.add(listener)
    }

    fun addKeyEventListener(runtimeId: Int, type: String, listener: (UniKeyEvent) -> Boolean) {
        keyListeners.getOrPut(runtimeId) { ConcurrentHashMap() }.getOrPut(type) { CopyOnWriteArrayList() }.add(listener)
    }

    fun hasAppEventListener(runtimeId: Int, type: String): Boolean = !appListeners[runtimeId]?.get(type).isNullOrEmpty()

    fun hasKeyEventListener(runtimeId: Int, type: String): Boolean = !keyListeners[runtimeId]?.get(type).isNullOrEmpty()

    fun notifyAppEvent(app: UniApp, event: UniAppEvent) {
        appListeners[app.id]?.get(event.type)?.forEach { it(event) }
    }

    /** True when a listener consumed the event. */
    fun notifyKeyEvent(app: UniApp, event: UniKeyEvent): Boolean =
        keyListeners[app.id]?.get(event.type)?.fold(false) { handled, listener -> listener(event) || handled } ?: false

    fun clearAppScopedListeners(runtimeId: Int) {
        appListeners.remove(runtimeId)
        keyListeners.remove(runtimeId)
    }
}
