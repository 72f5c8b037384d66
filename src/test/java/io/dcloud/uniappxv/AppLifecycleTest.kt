/*
 * Drives the launcher and page activities through Robolectric lifecycle states. It checks which
 * app events the runtime sends (onShow, onHide, onExit, onNewIntent) and in what order. It also
 * covers how a back press passes through key listeners, how system theme changes reach listeners,
 * restart and quit of a runtime, and second launches and launch proxies. Events are captured in
 * order by the record helper.
 */
package io.dcloud.uniappxv

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import io.dcloud.uniappxv.activity.MainLaunchActivity
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UniAppNewIntentEvent
import io.dcloud.uniappxv.runtime.UniThemeChangeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    /**
     * Registers one listener per type. Each listener appends the type name, plus a space and the
     * data for a UniAppNewIntentEvent. The handles come back in the same order as the types, so
     * destructuring picks them by position.
     */
    private fun UniAppRuntime.record(events: MutableList<String>, vararg types: String) = types.map { type ->
        addAppEventListener(type) { events.add(type + ((it as? UniAppNewIntentEvent)?.data?.let { d -> " $d" } ?: "")) }
    }

    @Test
    fun appEventsFollowThePageActivities() {
        val controller = launchMain()
        val app = HostEngine.currentApp!!
        val events = mutableListOf<String>()
        // Only onShow's handle is kept, so that listener alone can be removed later.
        val (onShow) = app.record(events, "onShow", "onHide", "onExit", "onNewIntent")
        // An event type outside the supported set is rejected at registration.
        assertThrows(IllegalArgumentException::class.java) { app.addAppEventListener("onTap") {} }
        controller.pause().stop()
        // A link opened while the app is in the background waits for the app to come back.
        val proxy = Robolectric.buildActivity(UniLaunchProxyActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("demo://a"))).setup().get()
        assertTrue(proxy.isFinishing)
        controller.restart().resume()
        // The first launch sent no onShow. On return, the queued link arrives as onNewIntent
        // before onShow.
        assertEquals(listOf("onHide", "onNewIntent demo://a", "onShow"), events)
        app.removeAppEventListener(onShow)
        // With onShow removed, this round trip adds only an onHide. The next round trip's stop
        // adds another onHide, and destroy adds onExit, which gives the six entries below.
        controller.pause().stop().restart().resume()
        controller.pause().stop().destroy()
        assertEquals(listOf("onHide", "onNewIntent demo://a", "onShow", "onHide", "onHide", "onExit"), events)
    }

    @Test
    fun firstStartSendsNoShowAndAStopWithNoRecordedStartHides() {
        val controller = Robolectric.buildActivity(MainLaunchActivity::class.java).create()
        val events = mutableListOf<String>()
        HostEngine.currentApp!!.record(events, "onShow", "onHide")
        // The stop is reported directly, before any start has been recorded, and it still produces
        // onHide. The following start adds nothing.
        UniActivityLifecycle.onActivityStopped(controller.get())
        controller.start()
        assertEquals(listOf("onHide"), events)
        // A normal stop then start gives onHide then onShow.
        controller.stop().start()
        assertEquals(listOf("onHide", "onHide", "onShow"), events)
    }

    @Test
    fun anotherAppsStartedPageKeepsTheProcessInTheForeground() {
        val controller = launchMain()
        // A started page activity of another app, id 99, counts toward the foreground even after
        // the main activity stops.
        Robolectric.buildActivity(UniPageActivity::class.java, Intent().putExtra(UniPageActivity.EXTRA_APP_ID, 99)).setup()
        controller.pause().stop()
        assertFalse(UniActivityLifecycle.isBackground)
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    @Test
    fun backPressGoesToTheKeyListenersFirst() {
        val activity = launchMain().get()
        val app = HostEngine.currentApp!!
        val calls = mutableListOf<String>()
        // The lambda's body returns the true from calls.add. The unchecked cast keeps that lambda
        // as it is, and the test shows the back press stops at this first listener. The second
        // lambda is typed by the parameter and does not stop it.
        val consume = { _: Any? -> calls.add("first") } as (Any?) -> Unit
        val first = app.addKeyEventListener("onBackButton", consume)
        app.addKeyEventListener("onBackButton") { calls.add("second") }
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(listOf("first"), calls)
        // Once the consuming listener is gone, the second listener runs and the default back
        // handling finishes the activity.
        app.removeKeyEventListener(first)
        activity.onBackPressed()
        assertEquals(listOf("first", "second"), calls)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun systemThemeChangeReachesListenersAndAnAutoThemeFollowsIt() {
        val controller = launchMain()
        val app = HostEngine.currentApp!!
        val themes = mutableListOf<String>()
        app.addAppEventListener("onThemeChange") { themes.add((it as UniThemeChangeEvent).theme) }
        // OS theme listeners are keyed by the app's id string, with one entry registered under key
        // 1.
        OsThemeManager.listeners[app.appIdStr] = mutableMapOf(1 to { os -> themes.add("os " + os["osTheme"]) })
        fun night(on: Boolean) = Configuration(controller.get().resources.configuration).apply {
            // Clears the night bits of uiMode before setting yes or no, so only the night state
            // changes.
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
                if (on) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        // With appTheme -1 the app theme follows the system. After the dark change, Bridge's theme
        // for the runtime is 1.
        app.appTheme = -1
        controller.configurationChange(night(true))
        // A repeated identical configuration sends nothing new, so only one dark pair is recorded.
        controller.configurationChange(night(true))
        assertEquals(listOf("dark", "os dark"), themes)
        assertEquals(1, Bridge.apps[app.runtimeId]!!.theme)
        assertEquals(0, OsThemeManager.osThemes[app.appIdStr])
        // With appTheme 0, the light change still reaches both listeners, but Bridge's theme stays
        // 1.
        app.appTheme = 0
        controller.configurationChange(night(false))
        assertEquals(listOf("dark", "os dark", "light", "os light"), themes)
        assertEquals(1, Bridge.apps[app.runtimeId]!!.theme)
    }

    @Test
    fun restartStartsAFreshRuntimeAndQuitStopsIt() {
        val controller = launchMain()
        val activity = controller.get()
        val old = HostEngine.currentApp!!
        // The new runtime comes up asynchronously, so the looper is idled until the activity has a
        // page again.
        assertTrue(HostEngine.restartApp(old, null))
        idleUntil { activity.getPage() != null }
        val fresh = HostEngine.currentApp!!
        assertNotSame(old, fresh)
        assertEquals(AppState.STOPPED, old.state.get())
        assertNull(HostEngine.findAppById(old.runtimeId))
        // The restart reuses the same activity for the fresh runtime and leaves the old runtime
        // stopped and unregistered.
        assertSame(activity, fresh.getActivity())
        assertFalse(HostEngine.isRuntimeRestarting(fresh))
        val events = mutableListOf<String>()
        fresh.record(events, "onShow")
        // A listener added to the fresh runtime sees onShow when the activity comes back.
        controller.pause().stop().restart().resume()
        assertEquals(listOf("onShow"), events)

        // quit finishes the hosting activity, marks the runtime STOPPED and removes it from the id
        // lookup.
        fresh.quit()
        assertTrue(activity.isFinishing)
        assertEquals(AppState.STOPPED, fresh.state.get())
        assertNull(HostEngine.findAppById(fresh.runtimeId))
    }

    @Test
    fun secondLaunchRestoresTheRunningTask() {
        launchMain()
        val app = HostEngine.currentApp!!
        // A second launcher instance finishes itself. It starts MainLaunchActivity with
        // REORDER_TO_FRONT and keeps the running app.
        val second = Robolectric.buildActivity(MainLaunchActivity::class.java).setup().get()
        assertTrue(second.isFinishing)
        assertSame(app, HostEngine.currentApp)
        val restore = shadowOf(second).nextStartedActivity
        assertEquals(MainLaunchActivity::class.java.name, restore.component!!.className)
        assertTrue(restore.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun launchWhileTheOldAppStopsRetriesUntilItHasStopped() {
        launchMain()
        val old = HostEngine.currentApp!!
        // Forcing STOPPING makes the second launch wait. After 240 ms the old app is still
        // current. Once stopApp runs, a retry within the next 120 ms builds a new app.
        old.state.set(AppState.STOPPING)
        val second = Robolectric.buildActivity(MainLaunchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240))
        assertSame(old, HostEngine.currentApp)
        old.stopApp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        idleUntil { second.getPage() != null }
        assertNotSame(old, HostEngine.currentApp)
        assertFalse(second.isFinishing)
    }

    @Test
    fun launchProxyWithNoRunningAppForwardsToTheLauncher() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("demo://a"))
        // With no app running, the proxy finishes and forwards the link's data to
        // MainLaunchActivity.
        val proxy = Robolectric.buildActivity(UniLaunchProxyActivity::class.java, link).setup().get()
        assertTrue(proxy.isFinishing)
        val forwarded = shadowOf(proxy).nextStartedActivity
        assertEquals(MainLaunchActivity::class.java.name, forwarded.component!!.className)
        assertEquals(link.data, forwarded.data)
    }
}
