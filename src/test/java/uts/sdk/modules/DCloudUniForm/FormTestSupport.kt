/*
 * Gives the form tests a common way to run the main looper forward in fake time, to watch an
 * element's events and to raise or drop a simulated keyboard, all against the _uni-form module.
 * Elements must exist before their events are recorded, and the keyboard is changed last.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Rect
import android.os.Looper
import android.view.View
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import java.time.Duration

const val FORM = "_uni-form"

/**
 * Runs the tasks posted to the main looper within the next ms of fake time, which the form code's
 * delayed steps need before a test can check them.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The events an element dispatches, by type, in order. */
fun recordEvents(element: UniNativeViewElementImpl): MutableList<UniNativeViewEvent> {
    val events = mutableListOf<UniNativeViewEvent>()
    // Only these event types are captured, and any other event the element dispatches goes
    // unrecorded.
    for (type in listOf("input", "linechange", "focus", "blur", "change", "confirm", "keyboardheightchange")) {
        element.addEventListener(type) { events.add(it as UniNativeViewEvent) }
    }
    return events
}

/**
 * A keyboard of height px over the window, as the window reports it: the visible display frame
 * (the display, under Robolectric) loses that much at the bottom and a layout pass runs.
 */
fun setKeyboard(decorView: View, height: Int) {
    shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decorView.height - height)
    decorView.viewTreeObserver.dispatchOnGlobalLayout()
    // The short idle lets work posted from the layout callback run before the caller checks
    // anything.
    idleFor(20)
}
