/*
 * Checks AppLaunchActivity in two situations. A normal launch shows the entry page, marks it
 * ready, releases the splash, lets the first frame draw and sets a white window background. An app
 * id with no config shows a load-error dialog in debug builds and finishes in release builds.
 * tearDown resets APKConfig.DEBUG, a global flag, after each test.
 */
package io.dcloud.uniappxv.activity

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.R
import io.dcloud.uniappxv.launchMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchActivityTest {
    /**
     * An app id that has no config drives the load-error path.
     */
    class MissingConfigActivity : AppLaunchActivity() {
        override fun getAppIdStr(): String = "missing"
    }

    @After
    fun tearDown() {
        // DEBUG is global, so leaving it set would change later tests.
        APKConfig.DEBUG = false
    }

    @Test
    fun launcherShowsEntryPageAndReleasesSplash() {
        val activity = launchMain().get()
        val app = HostEngine.currentApp!!
        assertSame(activity, app.getActivity())
        val page = activity.getPage()!!
        assertEquals("pages/index/index", page.route)
        assertSame(page, app.getTopPage())
        assertTrue(page.isReady)
        // shouldKeepOnScreen false means the splash screen is no longer held.
        assertFalse(activity.shouldKeepOnScreen)
        // The first frame after the page is shown is drawn, and the window takes the light theme's background.
        assertFalse(activity.window.decorView.viewTreeObserver.dispatchOnPreDraw())
        assertNull(activity.preDrawListener)
        assertEquals(Color.WHITE, (activity.window.decorView.background as ColorDrawable).color)
    }

    @Test
    fun missingConfigShowsLoadErrorInDebugAndFinishesInRelease() {
        APKConfig.DEBUG = true
        Robolectric.buildActivity(MissingConfigActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uniappx_app_load_error_tips), shadowOf(dialog).message)
        // Pressing the positive button dismisses the dialog before the release run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        APKConfig.DEBUG = false
        // With DEBUG off, no dialog appears and the activity finishes itself.
        val release = Robolectric.buildActivity(MissingConfigActivity::class.java).setup().get()
        assertTrue(release.isFinishing)
    }
}
