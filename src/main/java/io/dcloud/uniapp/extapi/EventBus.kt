/*
 * Keeps a process-wide map from event name to listeners. `$on` appends to it under a lock, and
 * `$off` drops one listener or the whole name. `$emit` copies the list under the lock, then calls
 * each listener outside it, in the order they were added.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSCallback

/**
 * The runtime's global event bus: the script side registers listeners under an event name with
 * `$on`, removes them with `$off`, and `$emit` hands an event's data to each listener of its name.
 */
private val busListeners = HashMap<String, MutableList<UTSCallback<*>>>()

fun `$on`(eventName: String, callback: UTSCallback<*>) {
    // A callback registered twice is stored twice, so each emit calls it twice; `$off` with that
    // callback removes only the first of them.
    synchronized(busListeners) { busListeners.getOrPut(eventName) { mutableListOf() }.add(callback) }
}

/** Removes one listener of the event, or all of them when no callback is given. */
fun `$off`(eventName: String, callback: UTSCallback<*>? = null) {
    synchronized(busListeners) {
        if (callback == null) busListeners.remove(eventName) else busListeners[eventName]?.remove(callback)
    }
}

fun `$emit`(eventName: String, vararg args: Any?) {
    // A snapshot, so that a listener may register or remove listeners while it runs.
    val listeners = synchronized(busListeners) { busListeners[eventName]?.toList() } ?: return
    for (listener in listeners) {
        listener.invoke(*args)
    }
}
