/*
 * Remembers the last editor touches, shared by all editors, so that a blur caused by a page touch
 * end can be skipped when the touch was on the editor itself. Only one native touch and one touch
 * end are kept, and each new record replaces the previous one.
 */
package uts.sdk.modules.DCloudUniForm

import android.os.SystemClock
import io.dcloud.uniappxv.runtime.UniNativeViewElement

/**
 * The last touches an editor saw: a touch on its own view, and a page touch end with its client
 * point. A page touch end within RECENT_TOUCH_MS of either, inside the element, does not blur it.
 */
object UniAndroidEditorTouchCache {
    private const val RECENT_TOUCH_MS = 300L
    private var nativeTouchElement: UniNativeViewElement? = null
    /**
     * Times are uptime milliseconds, which do not jump when the wall clock changes.
     */
    private var nativeTouchTime = 0L
    private var touchEndElement: UniNativeViewElement? = null
    private var touchEndTime = 0L
    private var touchEndX: Number = 0
    private var touchEndY: Number = 0

    fun recordNativeTouch(element: UniNativeViewElement) {
        nativeTouchElement = element
        nativeTouchTime = SystemClock.uptimeMillis()
    }

    fun recordTouchEnd(element: UniNativeViewElement, clientX: Number, clientY: Number) {
        touchEndElement = element
        touchEndTime = SystemClock.uptimeMillis()
        touchEndX = clientX
        touchEndY = clientY
    }

    fun isRecentTouchInsideElement(element: UniNativeViewElement): Boolean {
        val now = SystemClock.uptimeMillis()
        // Elements are compared by identity, and the window includes its end: a touch exactly 300
        // ms ago still counts.
        if (nativeTouchElement === element && now - nativeTouchTime <= RECENT_TOUCH_MS) {
            return true
        }
        if (touchEndElement !== element || now - touchEndTime > RECENT_TOUCH_MS) {
            return false
        }
        val rect = element.getBoundingClientRect()
        val x = touchEndX.toDouble()
        val y = touchEndY.toDouble()
        // The edges count as inside: with left 10 and width 100, a touch end at x 110 is inside.
        return x >= rect.left.toDouble() && x <= rect.right.toDouble() && y >= rect.top.toDouble() && y <= rect.bottom.toDouble()
    }
}
