/*
 * Hosts a page. A non-launcher instance reads the runtime and page ids from its intent, looks the
 * page up through HostEngine, and finishes when it is not found. showPage attaches the page, moves
 * its content view here, styles the window and reports the show. Back presses, night mode changes
 * and destruction go to the owning runtime or page, found by the same runtime id.
 */
package io.dcloud.uniappxv.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.app.ComponentActivity
import io.dcloud.uniappxv.AbstractUniPage
import io.dcloud.uniappxv.HostEngine

/**
 * Hosts one page of an app. The launcher activity gets its first page from the launch; any other
 * is started by the page manager with the app and page ids as extras.
 */
open class UniPageActivity : ComponentActivity() {
    /**
     * Holds the runtime id that PageManager puts in EXTRA_APP_ID and that findAppById matches; -1
     * until set.
     */
    private var appId = -1
    var pageId = -1
    private var page: AbstractUniPage? = null

    /** Set when the activity closes because the app quits, so its stop sends no onHide. */
    var isClosingForAppExit = false
        private set

    /** The last page event seen: "onReady" or "onShow". */
    var lastEvent: String? = null
        private set

    fun getAppId(): Int = appId

    fun setAppId(appId: Int) {
        this.appId = appId
    }

    fun getPage(): AbstractUniPage? = page

    fun setPage(page: AbstractUniPage?) {
        this.page = page
    }

    open fun isLaunchActivity(): Boolean = false

    fun setPageActivityOrientation(orientation: String) {
        requestedOrientation = when (orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher activity sets its app and page itself, so it skips the intent lookup.
        if (isLaunchActivity()) return
        appId = intent.getIntExtra(EXTRA_APP_ID, -1)
        val page = HostEngine.findAppById(appId)?.pageManager?.pages?.get(intent.getIntExtra(EXTRA_PAGE_ID, -1))
        // For example, in a new process setup has cleared the apps, so the lookup fails and the
        // activity closes instead of staying empty.
        if (page == null) {
            finish()
            return
        }
        showPage(page)
    }

    /**
     * Puts the page's view in this activity, applies its window style and sends onShow.
     */
    fun showPage(page: AbstractUniPage) {
        this.page = page
        pageId = page.pageId
        page.attachActivity(this)
        (page.contentView.parent as? ViewGroup)?.removeView(page.contentView)
        // The line above takes the view out of any earlier parent first, because a view that
        // already has a parent cannot be added again.
        setContentView(page.contentView)
        // The window is styled before onShown, so the style is in place when onShow goes out.
        page.applyWindow(window)
        page.onShown()
    }

    open fun onPageReady(page: AbstractUniPage) {
        lastEvent = "onReady"
    }

    open fun onPageShow(page: AbstractUniPage) {
        lastEvent = "onShow"
        // The route callback is taken out as it runs, so it fires once per showPage.
        HostEngine.findAppById(appId)?.pageManager?.routeCallbacks?.remove(page.pageId)?.invoke()
    }

    fun closePageActivity(forAppExit: Boolean) {
        // Set before finish, so the flag is in place when the stop callback runs.
        isClosingForAppExit = forAppExit
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The runtime gets the back press first; true means it handled it and the activity stays.
        if (HostEngine.findAppById(appId)?.handleBackButton() == true) return
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val night = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Night mode gives 0, any other mode gives 1.
        HostEngine.findAppById(appId)?.onSystemThemeChanged(if (night) 0 else 1)
    }

    override fun onDestroy() {
        // Only detaches when the page still points here; if the page has moved to a newer
        // activity, that link is kept.
        page?.let { if (it.activity === this) it.detach() }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_APP_ID = "uni_app_id"
        const val EXTRA_PAGE_ID = "uni_page_id"
    }
}
