/*
 * Starts, reuses or restarts the app runtime for the app id a subclass supplies, and keeps a
 * splash up until the first page reaches the point chosen by the splash config. onCreate first
 * applies orientation and, in debug builds, may show a compiler-rule mismatch dialog; launch then
 * runs only from that dialog's confirm button. launchApp waits on an instance that is still
 * stopping, hands off to one that is alive, or creates, activates and natively initializes a new
 * runtime and submits one background LaunchTask. The splash state is shared through
 * shouldKeepOnScreen and autoCloseMode, which the page callbacks, failures and restarts update.
 * recreateRuntimeForRestart repeats the creation path and reports the result to HostEngine under a
 * request id.
 */
package io.dcloud.uniappxv.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.AppStartTimes
import io.dcloud.uniappxv.AppState
import io.dcloud.uniappxv.BackgroundExecutors
import io.dcloud.uniappxv.BridgeSettings
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.LaunchFlags
import io.dcloud.uniappxv.LaunchRouter
import io.dcloud.uniappxv.LaunchTask
import io.dcloud.uniappxv.LaunchTaskState
import io.dcloud.uniappxv.PageHelper
import io.dcloud.uniappxv.R
import io.dcloud.uniappxv.SplashPreDrawListener
import io.dcloud.uniappxv.UniAppRuntime
import io.dcloud.uniappxv.AbstractUniPage
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.AppConfigFactory
import io.dcloud.uniappxv.runtime.CompilerRuleVersionChecker
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.lang.reflect.Method

abstract class AppLaunchActivity : UniPageActivity(),
    IActivityOverlay {
    /**
     * Runtime created by this activity; onDestroy releases it and may stop it.
     */
    private var app: UniAppRuntime? = null
    private var overlayView: View? = null

    private var errorDialog: AlertDialog? = null
    private var compilerMismatchDialog: AlertDialog? = null
    /**
     * Restart request held while the mismatch dialog waits for confirmation; onDestroy cancels it
     * through HostEngine if the activity dies first.
     */
    private var pendingRestartRequestId: Long? = null
    /**
     * Splash pre-draw listener added in onLoadAppReady and detached by
     * removeSplashPreDrawListener.
     */
    internal var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val config = getAppConfig()
        config?.pageOrientation?.let {
            setPageActivityOrientation(it)
        }
        super.onCreate(savedInstanceState)
        // checkCompilerRuleVersion returns true only when it showed the dialog; launch is then
        // left to the dialog's confirm callback, and returning here stops a second launch. A null
        // config skips the check and goes straight to launchApp's error path.
        if (config != null && checkCompilerRuleVersion(config) {
                launchApp(config)
            }) {
            return
        }
        launchApp(config)
    }

    private fun launchApp(config: AppConfig?) {
        // Needed because this also runs from a delayed retry and from the dialog callback,
        // possibly after the activity has ended.
        if (isFinishing || isDestroyed) return
        val hostEngine = HostEngine
        // A leftover instance that is neither stopping nor alive is stopped first. Both flags are
        // then read again, because stopApp may have moved it into the stopping state.
        hostEngine.findAppByAppId(getAppIdStr())?.let { existingApp ->
            if (!hostEngine.isAppStopping(existingApp) && !hostEngine.isAppAlive(existingApp)) {
                existingApp.stopApp()
            }
            val isStopping = hostEngine.isAppStopping(existingApp)
            val isAlive = hostEngine.isAppAlive(existingApp)
            if (isStopping) {
                // Retry once the previous instance has finished stopping
                pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
                // Only one retry is queued, since any earlier one is removed first. If the
                // activity is not yet STARTED, the runnable does nothing and stays in
                // pendingLaunchTask, and onStart posts it again.
                val launchTask = Runnable {
                    if (isFinishing || isDestroyed) {
                        pendingLaunchTask = null
                        return@Runnable
                    }
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        pendingLaunchTask = null
                        launchApp(config)
                    }
                }
                pendingLaunchTask = launchTask
                mainHandler.postDelayed(launchTask, 120L)
                return
            }
            if (isAlive) {
                // An alive instance is never duplicated. The activity tries to bring the running
                // task forward and finishes the launch whether or not that succeeds.
                if (LaunchRouter.restoreRunningTask(this, existingApp, intent, "AppLaunchActivity")) {
                    LaunchRouter.finishLaunch(this)
                } else {
                    UniLog.w("AppLaunchActivity", "Skip duplicate launch because running task could not be restored")
                    LaunchRouter.finishLaunch(this)
                }
                return
            }
        }
        val debugManager = hostEngine.debugManager
        if (debugManager != null) {
            debugManager.onAppLaunch(getAppIdStr(), intent)
        }
        hostEngine.initUTSComponents(hostEngine.application)
        Bridge.initBridge(hostEngine.scale, assets, cacheDir.absolutePath, APKConfig.DEBUG, BridgeSettings.defaults())
        AppStartTimes.get(getAppIdStr()).startTime = System.currentTimeMillis()
        UniActivityLifecycle.setTopActivity(this)
        window.decorView.setPadding(0,0,0,0)
        // These extras are removed after reading, so later reads of this same intent find them
        // absent.
        if (config != null) {
            val dexInfo = intent.getStringExtra("load_dex_direct_info")
            hostEngine.setDevToolsInfo(intent.getStringExtra("devtools_info"))
            intent.removeExtra("load_dex_direct_info")
            // Missing or unparsable values count as false.
            APKConfig.AUTO_TEST = ValueHelper.toBoolean(intent.getStringExtra("autoTest"), false)
            intent.removeExtra("autoTest")
            val app = hostEngine.createApp(getAppIdStr(), config, dexInfo)
            // The splash listener and optional module are attached before the runtime is activated
            // and natively initialized.
            onLoadAppReady(app)
            this.app = app
            setAppId(app.appId)
            app.activityRef = WeakReference(this)
            app.redirectUri = intent?.data
            hostEngine.activateApp(app)
            // On native init failure the splash is released first, so the debug error dialog is
            // not left behind it; release builds just finish.
            if (!app.initNative()) {
                removeSplashPreDrawListener()
                shouldKeepOnScreen = false
                if (APKConfig.DEBUG) {
                    showLoadErrorDialog(this)
                } else {
                    finish()
                }
            } else {
                // If the activity is already started, the first-start resume in
                // UniActivityLifecycle may have run before this runtime existed, so the runtime is
                // resumed here.
                if (app.isRunning() && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    app.resumeApp()
                }
                PageHelper.post(this) {
                    // The posted work runs later, so the activity may have finished in the
                    // meantime.
                    if (!isFinishing && !isDestroyed) {
                        PageHelper.restore(this, null)?.let {
                            app.setSafeAreaInsetsOnce(it.insets)
                            app.setPendingStatus(it.pendingStatus)
                        }
                        LaunchFlags.launchPending = true
                        LaunchFlags.initPending = true
                        LaunchFlags.loadPending = true
                        // Start the background launch task only once; a failed submit bumps the generation
                        synchronized(LaunchTaskState.lock) {
                            if (!LaunchTaskState.running) {
                                LaunchTaskState.running = true
                                // Worked case: with generation 4, the task is submitted with 5. If
                                // the executor throws, running is reset and generation becomes 6,
                                // so a task holding 5 is no longer current.
                                val generation = ++LaunchTaskState.generation
                                try {
                                    BackgroundExecutors.executor.execute(LaunchTask(generation, this, ""))
                                } catch (e: RuntimeException) {
                                    LaunchTaskState.running = false
                                    LaunchTaskState.generation++
                                }
                            }
                        }
                    }
                }
            }
        } else {
            UniLog.e("test","AppLaunchActivity onCreate appId=${getAppIdStr()} config not found")
            if (APKConfig.DEBUG) showLoadErrorDialog(this) else finish()
        }

    }

    /**
     * Only debug builds show the dialog. One instance is built and reused, and it cannot be
     * cancelled, so OK is the only way out and it finishes the activity.
     */
    private fun showLoadErrorDialog(activity: AppLaunchActivity) {
        if (APKConfig.DEBUG) {
            if (errorDialog == null) {
                errorDialog = AlertDialog.Builder(activity)
                    .setMessage(R.string.uniappx_app_load_error_tips)
                    .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int ->
                        activity.finish()
                        errorDialog?.dismiss()
                        errorDialog = null
                    }.create().apply {
                        setCancelable(false)
                    }
            }
            errorDialog?.show()
        }
    }

    private var pendingLaunchTask: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Any splash listener already attached is removed first, so only one is ever registered. The
     * reflective class and method are cached in the companion, so lookup happens once per process,
     * while a new instance is made on each call. Every exception is swallowed, so a missing module
     * does not stop the launch.
     */
    fun onLoadAppReady(app: UniAppRuntime) {
        removeSplashPreDrawListener()
        // Optional feature module, loaded reflectively when it is present
        try {
            var clazz = loadClazz
            if (clazz == null) {
                clazz = Class.forName(loadClassName())
                loadClazz = clazz
            }
            var method = loadMethod
            if (method == null) {
                method = clazz.getDeclaredMethod("load", UniApp::class.java, Activity::class.java)
                loadMethod = method
            }
            method.invoke(clazz.getDeclaredConstructor().newInstance(), app, this)
        } catch (ignore: Exception) {
        }

        // The default mode is "onShow". A splash "autoClose" entry replaces it with its string
        // value, and a splash ad forces "onAdReady" over both.
        val splash =app.appConfig.splashScreen
        if (splash!= null&& splash.containsKey("autoClose")) {
            autoCloseMode = splash["autoClose"].toString()
        }
        if (app.appConfig.isShowSplashAd) {
            autoCloseMode = "onAdReady"
        }

        var content = findViewById<View>(android.R.id.content)
        var viewTreeObserver = content.viewTreeObserver
        // The listener gets the same observer it is registered on; removeSplashPreDrawListener
        // later detaches it through the content view.
        preDrawListener = SplashPreDrawListener(this, app, viewTreeObserver, content)
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }
    /**
     * When false, neither page callback clears shouldKeepOnScreen.
     */
    var shouldAutoClose = true
    private var autoCloseMode = "onShow"
    /**
     * Clears the splash only in "onAdReady" mode, posted to the page's UI handler. Any other mode
     * string leaves it to onPageShow or to nothing.
     */
    override fun onPageReady(page: AbstractUniPage) {
        if (shouldAutoClose) {
            if ("onAdReady"  == autoCloseMode) {
                page.uiHandler.post {
                    shouldKeepOnScreen = false
                }
            }
        }
        super.onPageReady(page)
    }

    override fun onPageShow(page: AbstractUniPage) {
        if (shouldAutoClose) {
            if ("onShow" == autoCloseMode) {
                page.uiHandler.post {
                    shouldKeepOnScreen = false
                }
            }
        }
        super.onPageShow(page)
    }

    /**
     * Runs a waiting retry immediately, since the retry skipped its launch while the activity was
     * not started.
     */
    final override fun onStart() {
        super.onStart()
        pendingLaunchTask?.let {
            mainHandler.removeCallbacks(it)
            mainHandler.post(it)
        }
    }


    abstract fun getAppIdStr(): String

    /**
     * A null result is handled by launchApp's error path.
     */
    fun getAppConfig(): AppConfig? = AppConfigFactory.create(this, getAppIdStr())

    override fun isLaunchActivity(): Boolean = true



    fun getApp(): UniApp? = app

    override val overlay: View?
        get() = overlayView

    /**
     * overlayView is cleared even when detaching from the parent throws.
     */
    override fun removeOverlay() {
        overlayView?.let {
            try {
                (it.parent as? ViewGroup)?.removeView(it)
            } catch (e: Exception) {
                UniLog.e("AppLaunchActivity", "removeOverlay failed", e)
            } finally {
                overlayView = null
            }
        }
    }

    /**
     * The view is detached from any old parent because addContentView needs a parentless view.
     */
    override fun setOverlay(overlay: View) {
        // overlayView is set before adding, so a later removeOverlay can detach it whether or not
        // addContentView succeeded.
        removeOverlay()
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        overlayView = overlay
        try {
            addContentView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlayView = overlay
        } catch (e: Exception) {
            UniLog.e("AppLaunchActivity", "setOverlay failed", e)
        }
    }

    /**
     * Pending retries, the splash listener, both dialogs and any restart awaiting confirmation are
     * cleared before the runtime is released.
     */
    final override fun onDestroy() {
        pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
        pendingLaunchTask = null
        removeSplashPreDrawListener()
        super.onDestroy()
        val dialog = errorDialog
        if (dialog != null) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            errorDialog = null
        }
        compilerMismatchDialog?.dismiss()
        compilerMismatchDialog = null
        pendingRestartRequestId?.let {
            pendingRestartRequestId = null
            HostEngine.cancelRuntimeRestartAwaitingConfirmation(it)
        }
        val destroyingApp = app ?: return
        // The reference is cleared only if it still points here, because another activity may own
        // the runtime by now.
        if (destroyingApp.activityRef?.get() == this) {
            destroyingApp.activityRef?.clear()
            destroyingApp.activityRef = null
        }
        // A runtime that is already stopping or restarting is not stopped again; only the field is
        // dropped.
        if (destroyingApp.state.get() == AppState.STOPPING || HostEngine.isRuntimeRestarting(destroyingApp)) {
            app = null
            return
        }

        // The runtime keeps running if any page belongs to another activity that is not finishing
        // or destroyed. Otherwise this was the last one, and the runtime is stopped.
        var hasOtherVisibleOrActiveActivity = false
        for (page in destroyingApp.getAllPages()) {
            val activity = (page as? AbstractUniPage)?.activity
            if (activity == null || activity === this || activity.isFinishing || activity.isDestroyed) {
                continue
            }
            hasOtherVisibleOrActiveActivity = true
            break
        }

        if (!hasOtherVisibleOrActiveActivity) {
            destroyingApp.stopApp()
        }
        app = null
    }

    /**
     * Prefers the top page of the runtime's stack and falls back to this activity's own page.
     */
    internal fun resolveSplashGatePage(app: UniAppRuntime): AbstractUniPage? {
        return app.pageManager.pageStack.topPage() ?: getPage()
    }

    private fun removeSplashPreDrawListener() {
        val listener = preDrawListener ?: return
        val content = findViewById<View>(android.R.id.content)
        // runCatching absorbs the IllegalStateException that a dead ViewTreeObserver throws on
        // removal.
        runCatching {
            content.viewTreeObserver.removeOnPreDrawListener(listener)
        }
        preDrawListener = null
    }

    /**
     * Detaches a page while keeping this activity for a restart. Listener, overlay and content
     * views are cleared, the page link is reset only if oldPage is current, and shouldKeepOnScreen
     * is set back to true so the splash shows again.
     */
    internal fun detachPagePreservingLaunchActivity(oldPage: AbstractUniPage) {
        removeSplashPreDrawListener()
        removeOverlay()
        PageHelper.clear(window.decorView)
        if (getPage() === oldPage) {
            setPage(null)
            pageId = -1
        }
        oldPage.activity = null
        shouldKeepOnScreen = true
        findViewById<ViewGroup>(android.R.id.content).removeAllViews()
    }

    /**
     * Every early exit reports failure through the fallback with the same requestId. While the
     * mismatch dialog waits, the id is kept so onDestroy can cancel it, and confirming clears it
     * before restarting.
     */
    internal fun recreateRuntimeForRestart(originalUrl: String?, requestId: Long) {
        if (isFinishing || isDestroyed) {
            HostEngine.onRuntimeRestartAppStartedFallback(requestId, false)
            return
        }
        val config = getAppConfig()
        if (config == null) {
            HostEngine.onRuntimeRestartAppStartedFallback(requestId, false)
            return
        }
        val shouldWait = checkCompilerRuleVersion(config) {
            pendingRestartRequestId = null
            restartWithConfig(config, originalUrl, requestId)
        }
        if (shouldWait) {
            pendingRestartRequestId = requestId
        } else {
            restartWithConfig(config, originalUrl, requestId)
        }
    }

    private fun restartWithConfig(config: AppConfig, originalUrl: String?, requestId: Long) {
        if (isFinishing || isDestroyed) {
            HostEngine.onRuntimeRestartAppStartedFallback(requestId, false)
            return
        }
        // Splash settings go back to defaults before onLoadAppReady applies the new config's
        // overrides.
        autoCloseMode = "onShow"
        shouldAutoClose = true
        shouldKeepOnScreen = true
        val hostEngine = HostEngine
        hostEngine.setDevToolsInfo(intent.getStringExtra("devtools_info"))
        val app = hostEngine.createApp(getAppIdStr(), config, originalUrl)
        onLoadAppReady(app)
        this.app = app
        setAppId(app.appId)
        app.activityRef = WeakReference(this)
        app.redirectUri = intent?.data
        PageHelper.restore(this, null)?.let {
            app.setSafeAreaInsetsOnce(it.insets)
            app.setPendingStatus(it.pendingStatus)
        }
        UniActivityLifecycle.setTopActivity(this)
        hostEngine.activateApp(app)
        val started = app.initNative()
        // HostEngine is told the result of initNative before any failure handling runs.
        hostEngine.onRuntimeRestartAppStarted(app, started)
        if (!started) {
            removeSplashPreDrawListener()
            shouldKeepOnScreen = false
            if (APKConfig.DEBUG) {
                showLoadErrorDialog(this)
            } else {
                finish()
            }
        }
    }

    /**
     * Any earlier mismatch dialog is dismissed so at most one is shown. The method returns true
     * only in debug builds, for a live activity with a real mismatch. The dialog cannot be
     * cancelled, so onConfirm is the only way to go on.
     */
    private fun checkCompilerRuleVersion(config: AppConfig, onConfirm: () -> Unit): Boolean {
        compilerMismatchDialog?.dismiss()
        compilerMismatchDialog = null
        if (!APKConfig.DEBUG || isFinishing || isDestroyed || !CompilerRuleVersionChecker.isMismatch(config)) {
            return false
        }
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uniappx_compiler_rule_version_mismatch)
            .setPositiveButton(R.string.uniappx_confirm) { _, _ ->
                onConfirm()
            }
            .setCancelable(false)
            .create()
        dialog.show()
        compilerMismatchDialog = dialog
        return true

    }

    /**
     * True while the splash should stay up. Page callbacks and init failures set it false, and a
     * restart or page detach sets it true again.
     */
    var shouldKeepOnScreen: Boolean = true

    companion object {
        /**
         * Reflection cache shared by all instances in the process.
         */
        private var loadClazz: Class<*>? = null
        private var loadMethod: Method? = null
        /**
         * UTF-8 bytes of the class name, turned into a String only when the cache is empty.
         */
        private val encodedClass = byteArrayOf(
            105, 111, 46, 100, 99, 108, 111, 117, 100, 46,
            117, 110, 105, 97, 112, 112, 46, 115, 112, 108,
            97, 115, 104, 46, 65, 79, 76, 70, 101, 97,
            116, 117, 114, 101
        )

        private fun loadClassName(): String = String(encodedClass, Charsets.UTF_8)
    }

}
