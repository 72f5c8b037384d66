/*
 * Keeps a list of wrapped callbacks for each event type and dispatches key events to them in
 * registration order. Listeners can be added only for types in EventTypes.supportedTypes, and any
 * other type throws. Dispatch walks a copy of the bucket, so callbacks can register listeners
 * while it runs. It skips invalid wrappers and stops at the first one that returns true.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uts.UniCallbackWrapper

open class EventCallbackRegistry(app: UniAppRuntime) {

    /**
     * The map is created lazily on first access, and hasListeners and dispatchKeyEvent also force
     * its creation.
     */
    val listeners = lazy { createListenerMap() }

    companion object {
        private fun createListenerMap(): MutableMap<String, MutableList<UniCallbackWrapper>> {
            return mutableMapOf()
        }

        fun createKeyEvent(type: String, keyCode: Int): UniKeyEvent {
            // Known Android key codes get a fixed name, and any other code falls back to the event
            // type string. For example, KEYCODE_ENTER with type "keyup" gives the key "keyup".
            val key = when (keyCode) {
                android.view.KeyEvent.KEYCODE_BACK -> "back"
                android.view.KeyEvent.KEYCODE_MENU -> "menu"
                android.view.KeyEvent.KEYCODE_SEARCH -> "search"
                android.view.KeyEvent.KEYCODE_VOLUME_UP -> "volumeup"
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN -> "volumedown"
                else -> type
            }
            return UniKeyEvent(type, keyCode, key)
        }
    }

    fun addListener(eventType: String, fn: (Any?) -> Any?): UniCallbackWrapper {
        if (!EventTypes.supportedTypes.contains(eventType)) {
            throw IllegalArgumentException("Unsupported event type: $eventType")
        }
        val bucket = listeners.value.getOrPut(eventType) { mutableListOf() }
        val wrapper = UniCallbackWrapper(fn, eventType)
        bucket.add(wrapper)
        return wrapper
    }

    fun dispatchKeyEvent(event: UniKeyEvent): Boolean {
        val bucket = listeners.value[event.type] ?: return false
        if (bucket.isEmpty()) return false
        val listenersCopy = ArrayList(bucket)
        for (listener in listenersCopy) {
            if (!listener.isValid()) continue
            val result = listener.invoke(event)
            if (result == true) return true
        }
        return false
    }

    fun hasListeners(eventType: String): Boolean {
        val bucket = listeners.value[eventType]
        return bucket != null && bucket.isNotEmpty()
    }
}
