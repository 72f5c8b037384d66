/*
 * Shared helpers for the Robolectric tests: launchMain builds and sets up the launcher activity,
 * then uses idleUntil to wait for the entry page.
 */
package io.dcloud.uniappxv

import android.os.Looper
import io.dcloud.uniappxv.activity.MainLaunchActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as the launcher does and runs the main looper until the engine stand-in has
 * shown the entry page.
 */
fun launchMain(): ActivityController<MainLaunchActivity> {
    val controller = Robolectric.buildActivity(MainLaunchActivity::class.java).setup()
    idleUntil { controller.get().getPage() != null }
    return controller
}

/** Runs the main looper until the condition holds, for at most five seconds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        // Throws IllegalStateException with "timed out" once 5000 ms have passed without the
        // condition holding.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads time to post work to the main looper before the
        // next idle.
        Thread.sleep(5)
    }
    // One more idle runs any tasks posted by the step that made the condition true.
    shadowOf(Looper.getMainLooper()).idle()
}
