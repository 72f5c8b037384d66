/*
 * Checks dialog pages from createDialogPage. A dialog page shows in a UniDialog over a host
 * activity, is listed among its parent's dialog pages, and is registered under id 9 until hidden.
 * Status bar visibility and text style are decided by the page, its parent and the host window.
 * The page falls back to the top page activity without a parent and to no window without a page
 * activity. show builds each dialog with id 9, merges the style, shows it and records complete
 * then callback in calls.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.view.WindowInsets
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UniPageDialogTest {
    private val calls = mutableListOf<String>()

    private fun show(parent: UniPage?, style: kotlin.collections.Map<String, Any?> = emptyMap()): UniPageDialog {
        val dialog = HostEngine.currentApp!!.createDialogPage(9, "pages/index/index", Map(), parent) as UniPageDialog
        // The style is merged before showDialog so that the dialog window is set up from it.
        dialog.styleMap.putAll(style)
        dialog.showDialog(null, 1, { calls += "complete" }, { calls += "callback" })
        return dialog
    }

    @Test
    fun dialogPageIsShownOverItsParentAndHidden() {
        val activity = launchMain().get()
        val parent = activity.getPage()!!
        val page = show(parent)
        assertSame(page, HostEngine.currentApp!!.findPageById(9))
        assertEquals(listOf(page), parent.getDialogPages())
        val dialog = ShadowDialog.getLatestDialog() as UniDialog
        assertTrue(dialog.isShowing)
        assertSame(activity, page.activity)
        // The page's content view sits in the dialog's window.
        assertSame(dialog.window!!.decorView, page.contentView.rootView)
        // With no style given, the dialog's status bar text style is black.
        assertEquals("black", StatusBarStyle.getStatusBarStyle(dialog.window!!))
        assertEquals(listOf("complete", "callback"), calls)

        // Hiding closes the window, removes the page from its parent's list, detaches its activity
        // and runs complete.
        page.hideDialog(null, 1, { calls += "hidden" }, null)
        assertFalse(dialog.isShowing)
        assertTrue(parent.getDialogPages().isEmpty())
        assertNull(page.activity)
        assertEquals("hidden", calls.last())

        // Shown again after the hide, then once more while showing: each time a new window holds the view.
        repeat(2) {
            page.showDialog(null, 1, null, null)
            val again = ShadowDialog.getLatestDialog() as UniDialog
            assertTrue(again.isShowing)
            assertSame(again.window!!.decorView, page.contentView.rootView)
            assertSame(page, HostEngine.currentApp!!.findPageById(9))
        }
        // The first dialog stays closed after the page is shown again in new windows.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun hiddenStatusAndNavigationBarsStayHiddenInTheDialog() {
        val parent = launchMain().get().getPage()!!
        show(parent, mapOf("hideStatusBar" to true, "hideBottomNavigationIndicator" to true))
        val visible = ShadowDialog.getLatestDialog().window!!.insetsController!!.requestedVisibleTypes
        // Neither the status bar nor the navigation bar is among the types the dialog window asks
        // to show.
        assertEquals(0, visible and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
    }

    @Test
    fun statusBarTextStyleFollowsPageThenParentThenHostWindow() {
        val activity = launchMain().get()
        val parent = activity.getPage()!!
        // The page's own navigationBarTextStyle sets the dialog's style.
        show(parent, mapOf("navigationBarTextStyle" to "white"))
        assertEquals("white", StatusBarStyle.getStatusBarStyle(ShadowDialog.getLatestDialog().window!!))

        parent.styleMap["navigationBarTextStyle"] = "white"
        // The page has no text style, so the parent's white is used.
        show(parent, mapOf("navigationStyle" to "custom"))
        assertEquals("white", StatusBarStyle.getStatusBarStyle(ShadowDialog.getLatestDialog().window!!))

        parent.styleMap.remove("navigationBarTextStyle")
        StatusBarStyle.setStatusBarStyle(activity.window, "white")
        // With a custom navigation style and no parent style, the host window's white wins over
        // the page's own black.
        show(parent, mapOf("navigationStyle" to "custom", "navigationBarTextStyle" to "black"))
        assertEquals("white", StatusBarStyle.getStatusBarStyle(ShadowDialog.getLatestDialog().window!!))
    }

    @Test
    fun withoutParentTheTopPageActivityHostsAndCancelGoesToBackHandling() {
        val activity = launchMain().get()
        val app = HostEngine.currentApp!!
        val page = show(null)
        assertSame(activity, page.activity)
        app.addKeyEventListener("onBackButton") { calls += "back" }
        // Cancelling the dialog, as a back press would, reaches the onBackButton listeners
        // asynchronously.
        ShadowDialog.getLatestDialog().cancel()
        idleUntil { "back" in calls }
    }

    @Test
    fun withNoPageActivityNothingIsShownAndCompleteRuns() {
        launchMain()
        val app = HostEngine.currentApp!!
        // A plain Activity now sits on top, so no page activity is there to host the dialog.
        Robolectric.buildActivity(Activity::class.java).setup()
        val page = show(null)
        assertNull(page.activity)
        assertNull(app.findPageById(9))
        assertNull(ShadowDialog.getLatestDialog())
        // Even unshown and unregistered, the dialog still runs complete and callback.
        assertEquals(listOf("complete", "callback"), calls)
    }
}
