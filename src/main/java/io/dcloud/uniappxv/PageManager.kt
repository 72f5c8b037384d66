/*
 * Routes an app's pages. showPage stacks a page and puts it in the launcher activity while that
 * has no page yet; otherwise it starts a UniPageActivity, which finds the page by app and page id.
 * While routePaused is set, showPage calls are queued as closures, and processPendingRoutes runs
 * them in order once it clears. The manager also holds one-shot callbacks per page id, which the
 * page and its activity take out when ready or shown. quitPages closes page activities from the
 * top down.
 */
package io.dcloud.uniappxv

import android.content.Intent
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The pages opened, newest last.
 */
class PageStack {
    private val pages = ArrayList<AbstractUniPage>()

    fun push(page: AbstractUniPage) {
        // Removing first moves a page that is shown again to the top instead of listing it twice.
        pages.remove(page)
        pages.add(page)
    }

    fun remove(page: AbstractUniPage) {
        pages.remove(page)
    }

    fun topPage(): AbstractUniPage? = pages.lastOrNull()

    fun toList(): List<AbstractUniPage> = pages.toList()

    fun clear() {
        pages.clear()
    }
}

/**
 * The pages of one app by id, the stack of opened pages and the routes held while routing is
 * paused. The first page opens in the launcher activity, later ones each in a page activity.
 */
class PageManager(val app: UniAppRuntime) {
    val pages = LinkedHashMap<Int, AbstractUniPage>()
    val pageStack = PageStack()
    val pendingRoutes = mutableListOf<() -> Unit>()

    /** Run once when the page with that id is ready. */
    val pageCallbacks = mutableMapOf<Int, () -> Unit>()

    /** Run once when the page with that id is shown. */
    val routeCallbacks = mutableMapOf<Int, () -> Unit>()
    val navigating = AtomicBoolean(false)
    val quitting = AtomicBoolean(false)

    @Volatile
    var routePaused = false

    fun currentPage(): AbstractUniPage? = pageStack.topPage()

    fun getTopPage(): AbstractUniPage? = pageStack.topPage()

    fun showPage(page: AbstractUniPage, callback: (() -> Unit)? = null) {
        if (routePaused) {
            // The callback is queued with the route and only stored when the closure runs.
            pendingRoutes.add { showPage(page, callback) }
            return
        }
        // A second showPage of the same page before it is shown replaces the earlier callback.
        callback?.let { routeCallbacks[page.pageId] = it }
        pageStack.push(page)
        val launchActivity = app.getActivity()
        // Only the first page lands in the launcher activity; once it holds a page, each later
        // page gets its own activity.
        if (launchActivity != null && launchActivity.getPage() == null) {
            launchActivity.showPage(page)
            return
        }
        // Started from the top activity when there is one, so it joins that task; started from the
        // application it needs FLAG_ACTIVITY_NEW_TASK.
        val context = UniActivityLifecycle.getTopActivity() ?: HostEngine.application
        val intent = Intent(context, UniPageActivity::class.java)
            .putExtra(UniPageActivity.EXTRA_APP_ID, app.runtimeId)
            .putExtra(UniPageActivity.EXTRA_PAGE_ID, page.pageId)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Re-applies the top page's window style once routing resumes. */
    fun resumePages() {
        val page = currentPage() ?: return
        page.activity?.let { page.applyWindow(it.window) }
    }

    fun processPendingRoutes() {
        // routePaused is read before each route, so a route that pauses again stops the loop with
        // the rest still queued.
        while (!routePaused && pendingRoutes.isNotEmpty()) {
            pendingRoutes.removeAt(0).invoke()
        }
    }

    fun destroyPage(page: AbstractUniPage) {
        page.dispose()
        pages.remove(page.pageId)
        pageStack.remove(page)
    }

    fun removeDialog(dialog: UniPageDialog) {
        pages.remove(dialog.pageId)
    }

    fun destroyPages() {
        // Iterates over a copy, so a page's onDispose can change the map without breaking the
        // loop.
        pages.values.toList().forEach { it.dispose() }
    }

    /**
     * Closes every page activity but the launcher activity. For a restart the launcher activity
     * keeps running with its page detached; for a quit the caller closes it. Then runs callback.
     */
    fun quitPages(forRestart: Boolean, callback: () -> Unit) {
        quitting.set(true)
        // Newest first, so activities close from the top of the stack down.
        for (page in pageStack.toList().asReversed()) {
            val activity = page.activity ?: continue
            if (activity.isLaunchActivity()) {
                if (forRestart) (activity as io.dcloud.uniappxv.activity.AppLaunchActivity).detachPagePreservingLaunchActivity(page)
            } else {
                // On quit this passes true, so the activity's stop sends no onHide; on restart it
                // passes false.
                activity.closePageActivity(!forRestart)
            }
        }
        // The callback runs at once, while the finished activities may not yet be destroyed.
        callback()
    }
}
