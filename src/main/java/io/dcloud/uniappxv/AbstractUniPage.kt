/*
 * Models a rendered page: AbstractUniPage keeps one route's style from the config, its node map,
 * its dialog pages and the activity it is attached to. PageImpl and TabBarPageImpl only fix the
 * render mode and the reported type. Showing goes through the runtime's page manager, which picks
 * an activity; that activity calls attachActivity and applyWindow. onReady and onShown report back
 * to the activity and run the one-shot callbacks the page manager stored under this page id. The
 * pixel getters divide native px by the display density.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.FrameLayout
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniDialogPage
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map

enum class PageType { DOM }

enum class PageRenderMode { DOM }

/**
 * The view a page renders into. hideStatusBar comes from the page style.
 */
class PageContentView(context: Context, private val hideStatusBar: Boolean) : FrameLayout(context) {
    fun getHideStatusBar(): Boolean = hideStatusBar
}

/**
 * What every page has: its route and style, the activity that shows it, its nodes and its
 * dialog pages. styleMap is the route's style from the app config.
 */
abstract class AbstractUniPage(
    final override val pageId: Int,
    val pagePath: String,
    val runtime: UniAppRuntime,
    val options: Map<String, Any?>,
    pageType: PageType
) : UniPage {
    override val route: String
        get() = pagePath
    override val type: Int
        get() = 0

    var activity: UniPageActivity? = null
    val uiHandler = Handler(Looper.getMainLooper())
    var animation: Animation? = null
    var isReady = false
        private set
    /**
     * The entries are copied into a new map, so later changes to styleMap leave the config's map
     * alone. A route with no config entry gives an empty map.
     */
    val styleMap = Map<String, Any?>().apply { putAll(runtime.config.pages[pagePath] ?: emptyMap()) }
    val hideNavigationBar: Boolean
        get() = styleMap["hideBottomNavigationIndicator"] == true
    /**
     * The view is made on first access, with the activity attached at that moment or the
     * application when there is none. It keeps that context and the hideStatusBar value for its
     * life, so an early access binds it to the application.
     */
    val contentView by lazy { PageContentView(activity ?: HostEngine.application, styleMap["hideStatusBar"] == true) }

    /** The page's nodes by id, as the renderer creates them. */
    val nodes = LinkedHashMap<Int, UniElement>()
    private val dialogPages = mutableListOf<UniDialogPage>()

    override fun getNodeById(id: Int): UniElement? = nodes[id]

    /** The window's height in logical px (native px / density); 0 before the page has an activity. */
    val height: Number
        get() = (activity?.window?.decorView?.height ?: 0) / contentView.resources.displayMetrics.density

    /** The page body (the content view) where it is in the window, in logical px. */
    val pageBody: DOMRect
        get() {
            // getLocationInWindow fills [x, y] in native px. For example, y = 96 at density 3.0
            // gives a top of 32.
            val location = IntArray(2).also { contentView.getLocationInWindow(it) }
            val density = contentView.resources.displayMetrics.density
            return DOMRect(location[0] / density, location[1] / density, contentView.width / density, contentView.height / density)
        }

    override fun setDialogPage(dialogPage: UniDialogPage) {
        dialogPages.add(dialogPage)
    }

    override fun removeDialogPage(dialogPage: UniDialogPage) {
        dialogPages.remove(dialogPage)
    }

    /**
     * A copy, so callers can loop over it while dialog pages are added or removed.
     */
    override fun getDialogPages(): List<UniDialogPage> = dialogPages.toList()

    override fun show() {
        runtime.pageManager.showPage(this)
    }

    fun attachActivity(activity: UniPageActivity?) {
        this.activity = activity
    }

    fun detach() {
        activity = null
    }

    /** The renderer has laid the page out. */
    fun onReady() {
        // isReady is set before the activity hears of it. The ready callback is taken out of the
        // map as it runs, so it fires once and a second onReady finds none.
        isReady = true
        activity?.onPageReady(this)
        runtime.pageManager.pageCallbacks.remove(pageId)?.invoke()
    }

    open fun onShown() {
        activity?.onPageShow(this)
    }

    fun dispose() {
        onDispose()
    }

    /**
     * Subclasses extend this; the base only drops the activity link.
     */
    open fun onDispose() {
        detach()
    }

    open fun applyWindow(window: Window?) {
        updateNavigationBarStyle(styleMap, window)
    }

    open fun applyWindowStyle(window: Window?, styleId: String?) {
        // A null flag means only the text style is set and the system UI flags stay untouched.
        applyWindowStyleWithFlag(window, styleId, null)
    }

    /**
     * styleId is the status bar text style; statusBarFlag, when given, is added to the decor
     * view's system UI flags.
     */
    @Suppress("DEPRECATION")
    open fun applyWindowStyleWithFlag(window: Window?, styleId: String?, statusBarFlag: Int?) {
        if (window == null) return
        StatusBarStyle.setStatusBarStyle(window, styleId)
        if (statusBarFlag != null) {
            // The OR keeps the flags already set, so this only ever adds bits and never clears
            // them.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or statusBarFlag
        }
    }

    open fun updateNavigationBarStyle(options: Map<String, Any?>, window: Window?) {
        // A missing or non-string navigationBarTextStyle falls back to black.
        StatusBarStyle.setStatusBarStyle(window, options["navigationBarTextStyle"] as? String ?: "black")
    }
}

open class PageImpl(
    pageId: Int,
    route: String,
    runtime: UniAppRuntime,
    options: Map<String, Any?>,
    val renderMode: PageRenderMode
) : AbstractUniPage(pageId, route, runtime, options, PageType.DOM)

/**
 * The page that holds the tab bar; it reports type 1.
 */
class TabBarPageImpl(
    pageId: Int,
    route: String,
    runtime: UniAppRuntime,
    options: Map<String, Any?>
) : PageImpl(pageId, route, runtime, options, PageRenderMode.DOM) {
    override val type: Int
        get() = 1
}
