/*
 * Runs one uni-app instance behind the UniApp interface: it holds the app's config, pages,
 * listeners, storage, theme and lifecycle state. initNative loads native libraries and creates the
 * native app through Bridge. After that, pages and event listeners are served on the UI thread.
 * Shutdown goes through quit, restartRuntime or stopApp. Each of these first moves state from
 * RUNNING to STOPPING, and all of them end in releaseResources, which fires onExit and then clears
 * every per-app registry. The Kotlin layer and the native layer (CEventManager) keep separate
 * listener sets, and each event is sent to both.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.KeyEvent
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.adapter.ImageLoaderImpl
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.js_invoke.JSMethodInvoke
import io.dcloud.uniappxv.json_bridge.core.NativeChannel
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniAppNewIntentEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.runtime.UniThemeChangeEvent
import io.dcloud.uniappxv.utils.AppThemeUtils
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.utsMapOf
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * appIdStr picks the theme and start-tracker records and, in native mode, the native library name;
 * runtimeId is the key used for Bridge and CEventManager calls.
 */
class UniAppRuntime(
    private val appIdStr: String,
    val runtimeId: Int,
    val config: AppConfig,
    val redirectUrl: String?
) : UniApp {


    /**
     * Starts as RUNNING. quit and restartRuntime proceed only if their compareAndSet wins, so at
     * most one of them runs per instance.
     */
    val state = AtomicReference(AppState.RUNNING)

    /**
     * Flipped once inside stopApp so that releaseResources and destroyAppWithCompletion run at
     * most once along that path.
     */
    val stopRequested = AtomicBoolean(false)

    /**
     * Read only through getActivity, which also rejects an activity that is finishing or
     * destroyed.
     */
    var activityRef: WeakReference<AppLaunchActivity>? = null


    val pageManager = PageManager(this)


    /**
     * Delivered as onNewIntent by consumePendingIntent on a later resume; the first resume
     * discards it.
     */
    var pendingIntentInfo: IntentInfo? = null

    val storageHolder = StorageHolder(this)

    /**
     * Created lazily, but releaseResources reads it, so it always exists by the time the app is
     * torn down.
     */
    val keyEventListeners by lazy {
        EventCallbackRegistry(this)
    }

    val appEventListeners by lazy {
        AppEventListeners(this)
    }


    /**
     * Used by loadBitmap to rewrite every image URL before it reaches imageLoader.
     */
    val uriRewriter = UriRewriter(this)


    val imageLoader = ImageLoaderImpl()

    @Volatile
    var safeAreaInsets: UniSafeAreaInsets? = null

    @Volatile
    var insetsFrozen = false
    var redirectUri: Uri? = null


    @Synchronized
    fun setSafeAreaInsetsOnce(insets: UniSafeAreaInsets) {
        if (!insetsFrozen) {
            safeAreaInsets = insets.copy()
        }
    }

    override fun getAppIdStr(): String {
        return appIdStr
    }

    override fun getAppConfig(): AppConfig {
        return this.config
    }

    /**
     * Built when the instance is constructed; appDir.value is the directory passed to
     * Bridge.createApp and, in debug builds, the prefix of the native library path.
     */
    val appInfo = AppInfo(HostEngine.application, appIdStr, config)

    override fun getAppStartDuration(): Long {
        // Measured from the tracker's global startTime to this app's recorded launchTime.
        return AppStartTracker.getRecord(appIdStr).launchTime - AppStartTracker.startTime
    }

    override fun addAppEventListener(
        type: String,
        callback: (generalArgs: Any?) -> Unit
    ): UniCallbackWrapper {
        ThreadManager.checkUIThread("addAppEventListener")
        return this.appEventListeners.addListener(type, callback)
    }

    override fun addKeyEventListener(
        type: String,
        callback: (generalArgs: Any?) -> Unit
    ): UniCallbackWrapper {
        ThreadManager.checkUIThread("addKeyEventListener")
        return this.keyEventListeners.addListener(type, callback)
    }

    val cacheMap by lazy {
        mutableMapOf<String, Any?>()
    }

    // theme values: 0 dark, 1 light, -1 auto
    @Volatile
    var appTheme = AppThemeUtils.getAppTheme(appIdStr, config.defaultAppTheme)
    /**
     * Read from the night-mode bits of the current configuration: 0 when night mode is on, 1
     * otherwise, so it is never -1.
     */
    var systemTheme = if (HostEngine.application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
        0
    } else {
        1
    }

    /**
     * Native setup runs in this order: load libraries, enable the inspector, create the native
     * app, start the inspector. A failed library load is only logged, so createApp is still
     * attempted. Returns whether createApp succeeded.
     */
    fun initNative(): Boolean {
        if (config.isJSEngine) {
            try {
                System.loadLibrary("ext_component")
            } catch (e: UnsatisfiedLinkError) {
                UniLog.e("UniApp", "Failed to load ext_component library: ${e.message}")
                e.printStackTrace()
            } catch (e: SecurityException) {
                UniLog.e(
                    "UniApp",
                    "Security exception while loading ext_component library: ${e.message}"
                )
            } catch (e: Exception) {
                UniLog.e(
                    "UniApp",
                    "Unexpected error while loading ext_component library: ${e.message}"
                )
            }
            if (!config.dynamicRender) {
                try {
                    // Example: appIdStr "__UNI__abc" gives "unixvABC". With no "__" in the id, the
                    // whole id is uppercased.
                    val nativeLibName =
                        "unixv" + appIdStr.substringAfterLast("__").uppercase(Locale.ROOT)
                    // The companion set is shared by every runtime in the process, so a second
                    // runtime for the same app skips the load. A name is added only after a load
                    // succeeds, so a failed load is tried again next time.
                    if (!loadedLibraries.contains(nativeLibName)) {
                        if (APKConfig.DEBUG) {
                            // The directory string is joined directly to "lib", so appDir.value
                            // must end with a path separator.
                            System.load("${appInfo.appDir.value}lib${nativeLibName}.so")
                        } else {
                            System.loadLibrary(nativeLibName)
                        }
                        loadedLibraries.add(nativeLibName)
                    }
                } catch (e: UnsatisfiedLinkError) {
                    UniLog.e(
                        "UniApp",
                        "Failed to load native library for app $appIdStr: ${e.message}"
                    )
                    e.printStackTrace()
                } catch (e: SecurityException) {
                    UniLog.e(
                        "UniApp",
                        "Security exception while loading native library for app $appIdStr: ${e.message}"
                    )
                } catch (e: Exception) {
                    UniLog.e(
                        "UniApp",
                        "Unexpected error while loading native library for app $appIdStr: ${e.message}"
                    )
                }
            }
        }

        // 如果 V8 Inspector 类可用，启用它
        val inspectorAvailable = try {
            Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
            true
        } catch (e: Throwable) {
            // V8 Inspector 类不可用，跳过
            false
        }
        if (inspectorAvailable) {
            Bridge.setV8InspectorEnabled(true)
        }

        // This local shadows the field. Auto (-1) resolves to the current systemTheme, so with the
        // stored values it becomes 0 or 1.
        val appTheme = appTheme.takeIf { it != -1 } ?: systemTheme

        val isSuccessfulInitialization = Bridge.createApp(
            this.runtimeId,
            appInfo.appDir.value,
            config.isJSEngine,
            !config.dynamicRender,
            when (appTheme) {
                -1 -> 2
                // Native codes are the reverse of the app's own: dark 0 is sent as 1, light 1 is
                // sent as 0.
                0 -> 1
                else -> 0
            }
        )
        
        // 如果 V8 Inspector 可用，启动它
        if (isSuccessfulInitialization) {
            val appName = config.name
            val appDir = appInfo.appDir.value
            // After a successful create, the inspector's static start(int, String, String) is
            // called through reflection with the runtime id, app name and app dir; any failure is
            // only logged.
            val inspectorPresent = try {
                Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                true
            } catch (e: Throwable) {
                // V8 Inspector 类不可用，跳过
                false
            }
            if (inspectorPresent) {
                Bridge.setV8InspectorEnabled(true)
                try {
                    Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                        .getMethod("start", Int::class.javaPrimitiveType, String::class.java, String::class.java)
                        .invoke(null, runtimeId, appName, appDir)
                } catch (e: Throwable) {
                    UniLog.e("V8Inspector", "Failed to start V8 inspector", e)
                }
            }
        }
        
        // On failure, stopApp moves the state to STOPPING and releases everything before false is
        // returned.
        if (!isSuccessfulInitialization) {
            UniLog.e("UniApp", "native app initialization failed appId=${this.runtimeId}")
            this.stopApp()
        }
        return isSuccessfulInitialization

    }
    @Volatile
    var pendingStatus: Int? = null

    @Volatile
    var statusApplied: Boolean = false
    /**
     * After setPendingStatusApplied has run once, both setters become no-ops, so the first applied
     * status stays. Example: set 2, set 3, apply 4, set 5 leaves 4.
     */
    @Synchronized
    fun setPendingStatus(status: Int) {
        if (!statusApplied) {
            pendingStatus = status
        }
    }
    @Synchronized
    fun setPendingStatusApplied(status: Int) {
        if (!statusApplied) {
            pendingStatus = status
            statusApplied = true
        }
    }
    /**
     * Any page that already uses pageId is destroyed before it is replaced, so the map never holds
     * two pages under one id. If parentPage is given, the dialog is also attached to it.
     */
    override fun createDialogPage(
        pageId: Int,
        route: String,
        params: io.dcloud.uts.Map<String, Any?>,
        parentPage: UniPage?
    ): UniPage {
        ThreadManager.checkUIThread("createDialogPage must be called on UI thread")
        pageManager.pages[pageId]?.let { pageManager.destroyPage(it) }
        val dialogPage = UniPageDialog(pageId, route, pageManager.app, params, parentPage)
        pageManager.pages[pageId] = dialogPage
        parentPage?.setDialogPage(dialogPage)
        return dialogPage
    }

    override fun createPage(pageId: Int, route: String, params: io.dcloud.uts.Map<String, Any?>): UniPage {
        ThreadManager.checkUIThread("createPage must be called on UI thread")
        pageManager.pages[pageId]?.let { pageManager.destroyPage(it) }
        // Only the exact route "tabBar" gets a TabBarPageImpl; every other route gets a DOM-mode
        // PageImpl.
        val page: PageImpl = if (route == "tabBar") {
            TabBarPageImpl(pageId, route, pageManager.app, params)
        } else {
            PageImpl(pageId, route, pageManager.app, params, PageRenderMode.DOM)
        }
        pageManager.pages[pageId] = page
        return page
    }

    fun getActivity(): AppLaunchActivity? {
        val activity = activityRef?.get()
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            return activity
        }
        return null
    }

    fun isRunning(): Boolean {
        return state.get() == AppState.RUNNING
    }

    override fun findPageById(pageId: Int): UniPage? {
        return pageManager.pages[pageId]
    }


    /**
     * The first resumeApp only clears this flag and drops pendingIntentInfo without sending
     * onShow. Every later resume sends onShow.
     */
    var firstLaunch = true
    fun resumeApp() {
        if (!firstLaunch) {
            dispatchShowEvents()
        } else {
            firstLaunch = false
            pendingIntentInfo = null
        }
        // Runs on every resume with an empty string and a blank Intent, but only when a debug
        // manager exists.
        HostEngine.debugManager?.handleIntent("", Intent())

        val debugManager = HostEngine.debugManager
        if (debugManager != null) {
            val id = runtimeId.toString()
            if (APKConfig.DEBUG) {

                // Debug builds call the static verifySDKVersion(Application, String) through
                // reflection, passing the runtime id as a string.
                ReflectionHelper.invokeStatic(
                    "io.dcloud.debug.LocalServer",
                    "verifySDKVersion",
                    arrayOf<Class<*>>(Application::class.java, String::class.java),
                    arrayOf<Any?>(debugManager.application, id)
                )
            }
        }
    }


    override fun getAllPages(): List<UniPage> {
        return pageManager.pages.values.toList()

    }

    override fun getContext(): Context {
        return HostEngine.application
    }

    override fun getId(): Int {
        return runtimeId
    }

    override fun getRedirectInfo(): io.dcloud.uts.Map<String, Any?> {
        // The url entry may be null when no redirect was given.
        return utsMapOf("debug" to mapOf("url" to redirectUrl))

    }

    override fun getTopPage(): UniPage? {
        return pageManager.getTopPage()
    }


    /**
     * Returns false right away, without building an event, when neither layer listens for
     * onBackButton. Native listeners run first. The Kotlin dispatch is evaluated before the "||
     * handled", so Kotlin listeners still run after native ones have handled the event; the result
     * is the OR of both.
     */
    fun handleBackButton(): Boolean {
        val hasKeyEventListener = keyEventListeners.hasListeners("onBackButton")
        val hasNativeKeyEventListener =
            CEventManager.hasKeyEventListener(runtimeId, "onBackButton")

        if (!hasKeyEventListener && !hasNativeKeyEventListener) {
            return false
        }

        val backButtonEvent =
            EventCallbackRegistry.createKeyEvent("onBackButton", KeyEvent.KEYCODE_BACK)
        var handled = false

        // 优先执行原生层监听
        if (hasNativeKeyEventListener) {
            handled = CEventManager.notifyKeyEvent(this, backButtonEvent)
        }

        // 执行Kotlin层监听
        if (hasKeyEventListener) {
            handled = keyEventListeners.dispatchKeyEvent(backButtonEvent) || handled
        }

        return handled
    }

    override fun isJSEngine(): Boolean {
        return config.isJSEngine
    }

    override fun loadBitmap(
        urlStr: String,
        width: Int,
        height: Int,
        listener: BitmapListener?
    ): ImageLoaderAdapter.RequestHandle? {
        // The return inside the try leaves loadBitmap itself. An empty URL or a rewrite failure
        // reports onFail and returns null without reaching imageLoader.
        val rewrittenUrl = try {
            if (urlStr.isEmpty()) {
                listener?.onFail("loadBitmap: src is empty")
                return null
            }

            uriRewriter.rewrite(Uri.parse(urlStr)).toString()
        } catch (t: Throwable) {
            listener?.onFail("loadBitmap: failed to rewrite uri: ${t.message}")
            return null
        }
        return imageLoader.loadBitmap(rewrittenUrl, width, height, listener)
    }


    /**
     * Only sets the flag; resumeRoute clears it, resumes pages, and then replays queued routes, in
     * that order.
     */
    override fun pauseRoute() {
        pageManager.routePaused = true
    }

    /**
     * Only a caller that moves the state from RUNNING proceeds. Under the holder's lock it resets
     * posted, bumps generation, cancels any pending stop callback and clears the ready flag,
     * before the pages quit.
     */
    override fun quit() {
        if (!state.compareAndSet(AppState.RUNNING, AppState.STOPPING)) {
            return
        }
        synchronized(MainLooperHandlerHolder.lock) {
            MainLooperHandlerHolder.posted = false
            MainLooperHandlerHolder.generation++

            MainLooperHandlerHolder.pendingStop?.let {
                MainLooperHandlerHolder.handler.removeCallbacks(it)
                MainLooperHandlerHolder.pendingStop = null
            }
            RuntimeFlags.ready.set(false)
        }
        pageManager.quitPages(false) {
            closeAndStop()
        }
    }

    /**
     * Called once pages have quit. stopApp then finds the state already STOPPING and relies on
     * stopRequested to run teardown once.
     */
    private fun closeAndStop() {
        getActivity()?.closePageActivity(true)
        stopApp()
    }

    override fun removeAppEventListener(callback: UniCallbackWrapper) {
        ThreadManager.checkUIThread("removeAppEventListener")
        // The listener list is looked up by the wrapper's eventType; an unknown type does nothing.
        this.appEventListeners.listeners.value[callback.eventType]?.remove(callback)
    }

    override fun removeKeyEventListener(callback: UniCallbackWrapper) {
        ThreadManager.checkUIThread("removeKeyEventListener")
        this.keyEventListeners.listeners.value[callback.eventType]?.remove(callback)
    }

    override fun resumeRoute() {
        pageManager.routePaused = false
        pageManager.resumePages()
        pageManager.processPendingRoutes()
    }

    /**
     * Order: native onShow, then any pending onNewIntent to both layers, then Kotlin onShow.
     */
    fun dispatchShowEvents() {
        if (CEventManager.hasAppEventListener(runtimeId, "onShow")) {
            CEventManager.notifyAppEvent(this, UniAppEvent("onShow"))
        }
        consumePendingIntent()
        if (appEventListeners.hasListeners("onShow")) {
            appEventListeners.dispatchEvent(UniAppEvent("onShow"))
        }
    }


    fun consumePendingIntent() {
        val info = pendingIntentInfo
        if (info != null) {
            // The field is cleared before dispatch, so the same intent is delivered at most once.
            pendingIntentInfo = null
            if (CEventManager.hasAppEventListener(runtimeId, "onNewIntent")) {
                CEventManager.notifyAppEvent(this, UniAppNewIntentEvent("onNewIntent", info.data, null))
            }
            if (appEventListeners.hasListeners("onNewIntent")) {
                appEventListeners.dispatchEvent(UniAppNewIntentEvent("onNewIntent", info.data, null))
            }
        }
    }

    /**
     * Returns false unless the state was RUNNING. Pages quit with true, and then native teardown
     * is handed the target generation id. This path does not go through stopApp, which returns
     * early while the host reports a restart.
     */
    fun restartRuntime(targetRuntimeGenerationId: Long): Boolean {
        if (!state.compareAndSet(AppState.RUNNING, AppState.STOPPING)) {
            return false
        }

        pageManager.quitPages(true) {
            cleanupForRestart(targetRuntimeGenerationId)
        }
        return true
    }
    /**
     * The finally block makes native teardown start even if releaseResources throws. An Exception
     * is logged and not rethrown.
     */
    private fun cleanupForRestart(targetRuntimeGenerationId: Long) {
        try {
            releaseResources()
        } catch (e: Exception) {
            UniLog.e(
                "RuntimeRestart",
                "cleanup Kotlin runtime failed appId=${runtimeId}",
                e
            )
        } finally {
            HostEngine.onRuntimeRestartNativeTeardownStarted(targetRuntimeGenerationId)
            Bridge.destroyAppForRestart(runtimeId, targetRuntimeGenerationId)
        }
    }


    /**
     * Ignores values other than 0 and 1, and ignores a value equal to the current systemTheme. It
     * notifies native, Kotlin and OsThemeManager listeners, and pushes a new native theme only
     * when the app theme is auto (-1).
     */
    fun onSystemThemeChanged(newSystemTheme: Int) {
        if (newSystemTheme != 1 && newSystemTheme != 0) return
        if (this.systemTheme == newSystemTheme) return

        this.systemTheme = newSystemTheme

        val theme = getThemeName(newSystemTheme)
        CEventManager.notifyAppEvent(this, UniThemeChangeEvent("onThemeChange", theme))
        appEventListeners.dispatchEvent(UniThemeChangeEvent("onThemeChange", theme))
        OsThemeManager.listeners[appIdStr]?.forEach { (_, callback) ->
            callback.invoke(UTSJSONObject(mapOf("osTheme" to theme)))
        }

        if (this.appTheme == -1) {
            applyAppTheme(newSystemTheme)
            OsThemeManager.setOsTheme(appIdStr, newSystemTheme)
        }
    }

    /**
     * Example: 1 maps to "light", and so does any value other than -1 and 0.
     */
    private fun getThemeName(value: Int): String = when (value) {
        -1 -> "auto"
        0 -> "dark"
        else -> "light"
    }

    /**
     * Uses the same resolution and native mapping as initNative, so auto follows the systemTheme
     * that was just updated.
     */
    private fun applyAppTheme(appTheme: Int) {
        val actualTheme = appTheme.takeIf { it != -1 } ?: systemTheme
        val nativeTheme = when (actualTheme) {
            -1 -> 2
            0 -> 1
            else -> 0
        }
        Bridge.setAppTheme(this.runtimeId, nativeTheme)
    }


    /**
     * A restarting runtime is skipped here because cleanupForRestart tears it down. The
     * compareAndSet is a no-op when the state is already STOPPING. The finally block destroys the
     * app through the host even if releasing throws.
     */
    fun stopApp() {
        if (HostEngine.isRuntimeRestarting(this)) {
            return
        }
        
        state.compareAndSet(AppState.RUNNING, AppState.STOPPING)
        
        // CAS to ensure single execution
        if (state.get() == AppState.STOPPING && stopRequested.compareAndSet(false, true)) {
            try {
                releaseResources()
            } finally {
                HostEngine.destroyAppWithCompletion(this)
            }
        }
    }
    
    /**
     * onExit is sent to both layers before any listener map is cleared; clearing first would drop
     * the onExit callbacks. destroyPages runs before the page map is emptied.
     */
    fun releaseResources() {
        JSMethodInvoke.clearApp(runtimeId)
        if (APKConfig.DEBUG) {
            val inspectorPresent = try {
                Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                true
            } catch (e: Throwable) {
                false
            }
            if (inspectorPresent) {
                try {
                    Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                        .getMethod("stop", Int::class.javaPrimitiveType)
                        .invoke(null, runtimeId)
                } catch (e: Throwable) {
                    UniLog.e("V8Inspector", "Failed to stop V8 inspector", e)
                }
            }
        }
        
        if (CEventManager.hasAppEventListener(runtimeId, "onExit")) {
            CEventManager.notifyAppEvent(
                this,
                UniAppEvent("onExit")
            )
        }

        if (appEventListeners.hasListeners("onExit")) {
            appEventListeners.dispatchEvent(UniAppEvent("onExit"))
        }
        
        CEventManager.clearAppScopedListeners(runtimeId)
        NativeChannel.cleanupCallbacksForRuntimeDestroy()

        this.keyEventListeners.listeners.value.values.forEach { it.clear() }
        this.keyEventListeners.listeners.value.clear()
        this.appEventListeners.listeners.value.values.forEach { it.clear() }
        this.appEventListeners.listeners.value.clear()
        
        pageManager.pageCallbacks.clear()
        pageManager.routeCallbacks.clear()
        pageManager.destroyPages()
        pageManager.pages.clear()
        pageManager.pageStack.clear()
        pageManager.pendingRoutes.clear()
        // Resetting these flags leaves the page manager idle, with no navigation or quit in
        // progress.
        pageManager.navigating.set(false)
        pageManager.quitting.set(false)
        
        
        storageHolder.storage.value.clear()
        storageHolder.storageListeners.value.clear()
        
        AppStartTracker.records.remove(appIdStr)
    }

    companion object {

        /**
         * Shared by every runtime in the process and lives for the whole process; names are never
         * removed from it.
         */
        val loadedLibraries: MutableSet<String> = mutableSetOf<String>()
    }




}
