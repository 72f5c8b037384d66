/*
 * Window helpers for page activities. post queues work on the decor view and remembers each
 * runnable per view, so clear can cancel what has not run. restore reads the current safe area
 * from the window insets. The per-view lists sit in a WeakHashMap, so a decor view that is
 * collected takes its list with it.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uts.Map
import java.util.WeakHashMap

/**
 * Window helpers of the page activities.
 */
object PageHelper {
    /** What restore reads off the window: the safe area and the status bar height, in px. */
    class WindowState(val insets: UniSafeAreaInsets, val pendingStatus: Int)

    private val posted = WeakHashMap<View, MutableList<Runnable>>()

    /**
     * Runs block once the decor view is laid out; clear drops what has not run yet.
     */
    fun post(activity: Activity, block: () -> Unit) {
        val decor = activity.window.decorView
        val list = posted.getOrPut(decor) { mutableListOf() }
        /**
         * lateinit lets the runnable name itself, so when it runs it removes itself from the list
         * and clear will not try to cancel it again.
         */
        lateinit var runnable: Runnable
        runnable = Runnable {
            list.remove(runnable)
            block()
        }
        list.add(runnable)
        decor.post(runnable)
    }

    fun clear(decorView: View) {
        // Only callbacks queued through post are removed; other callbacks on the view stay.
        posted.remove(decorView)?.forEach { decorView.removeCallbacks(it) }
    }

    /**
     * The safe area of the activity's window, from its system bars and display cutout; null
     * before the window has insets. saved is state kept by an earlier instance, which this build
     * does not keep.
     */
    fun restore(activity: Activity, saved: Map<String, Any?>?): WindowState? {
        val root = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return null
        // The combined mask gives the largest inset per side. For example, a 40 px status bar
        // under a 50 px top cutout gives top 50.
        val bars = root.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val status = root.getInsets(WindowInsetsCompat.Type.statusBars())
        // The values stay in native px and are not divided by density.
        return WindowState(UniSafeAreaInsets(bars.left, bars.top, bars.right, bars.bottom), status.top)
    }
}
