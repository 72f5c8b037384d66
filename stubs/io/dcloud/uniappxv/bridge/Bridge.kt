/*
 * Stand-in for the native engine's bridge (renderer and script VM, reached through JNI in the
 * product). It reports success, keeps what it is told, and when an app is launched it asks the
 * runtime for the entry page of the app config and shows it, as the engine does; the page shows
 * its navigationBarTitleText, standing in for the rendered page.
 */
package io.dcloud.uniappxv.bridge

import android.content.res.AssetManager
import android.widget.TextView
import io.dcloud.uniappxv.AbstractUniPage
import io.dcloud.uniappxv.BridgeSettings
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uts.Map
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Bridge {
    class AppState(val appDir: String, val isJSEngine: Boolean, val nativeRender: Boolean, @Volatile var theme: Int)

    @Volatile
    var settings: BridgeSettings? = null
        private set

    @Volatile
    var inspectorEnabled = false
        private set

    /** The apps the engine holds, by runtime id. */
    val apps = ConcurrentHashMap<Int, AppState>()
    private val nextPageId = AtomicInteger(1)

    fun initBridge(scale: Float, assets: AssetManager, cacheDir: String, debug: Boolean, settings: BridgeSettings) {
        this.settings = settings
    }

    fun setV8InspectorEnabled(enabled: Boolean) {
        inspectorEnabled = enabled
    }

    fun createApp(runtimeId: Int, appDir: String, isJSEngine: Boolean, nativeRender: Boolean, theme: Int): Boolean {
        apps[runtimeId] = AppState(appDir, isJSEngine, nativeRender, theme)
        return true
    }

    fun setAppTheme(runtimeId: Int, theme: Int) {
        apps[runtimeId]?.theme = theme
    }

    /** The engine runs the app: on the main thread it creates the entry page and shows it. */
    fun launchApp(runtimeId: Int, url: String) {
        ThreadManager.runOnUI {
            val app = HostEngine.findAppById(runtimeId) ?: return@runOnUI
            if (!apps.containsKey(runtimeId)) return@runOnUI
            val page = app.createPage(nextPageId.getAndIncrement(), app.config.entryPagePath, Map()) as AbstractUniPage
            page.contentView.addView(TextView(page.contentView.context).apply {
                text = page.styleMap["navigationBarTitleText"] as? String ?: page.route
            })
            page.show()
            page.onReady()
        }
    }

    fun destroyApp(runtimeId: Int) {
        apps.remove(runtimeId)
    }

    /** Drops the app, then reports the teardown finished on the main thread. */
    fun destroyAppForRestart(runtimeId: Int, requestId: Long) {
        apps.remove(runtimeId)
        ThreadManager.runOnUI { HostEngine.onRuntimeRestartNativeTeardownFinished(requestId) }
    }
}
