/*
 * The process-wide registry of UniAppRuntime instances. setup fixes the application and density,
 * createApp hands out increasing runtime ids, and the find methods look runtimes up by runtime id
 * or app id. Stopping an app moves it to STOPPED, removes it and tells the native bridge. A
 * restart is a chain of callbacks keyed by a request id. restartApp records the app, its launcher
 * activity and url, and the native side reports teardown started and finished. On finish the old
 * app is forgotten and the launcher activity builds a new runtime. onRuntimeRestartAppStarted then
 * removes the record and resumes and launches the new app.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSAndroidHookProxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Debug tooling that a debug build may plug in; none is in this build.
 */
interface DebugManager {
    val application: Application
    fun onAppLaunch(appId: String, intent: Intent)
    fun handleIntent(url: String, intent: Intent)
}

/**
 * Holds the running apps of the process, creates and forgets them, and drives a runtime restart.
 */
object HostEngine {
    /** Module registers that initUTSComponents hands to the script bridge, when they are present. */
    private val moduleRegisters = listOf(
        "uts.sdk.modules.utsCopyUri.UniUTSMethodRegister",
        "uts.sdk.modules.utsProgressNotification.UniUTSMethodRegister",
        "uts.sdk.modules.DCloudUniCrash.UniUTSMethodRegister",
        "uts.sdk.modules.DCloudUniMedia.UniUTSMethodRegister",
        "uts.sdk.modules.DCloudUniForm.UniUTSMethodRegister"
    )

    /** Hook proxies run once per process, with the application. */
    private val hookProxies = listOf("uts.sdk.modules.DCloudUniCrash.CrashHook")

    lateinit var application: Application
        private set
    var scale = 1f
        private set
    var debugManager: DebugManager? = null
    var devToolsInfo: String? = null
        private set

    /**
     * Copy-on-write, so the find methods iterate a snapshot while apps are added or removed.
     */
    private val apps = CopyOnWriteArrayList<UniAppRuntime>()
    private var nextRuntimeId = 1
    private var hooksRun = false

    @Volatile
    var currentApp: UniAppRuntime? = null
        private set

    private class Restart(val app: UniAppRuntime, val activity: AppLaunchActivity, val url: String?)

    /**
     * Insertion-ordered. An entry lives from restartApp until the new app has started or the
     * restart is cancelled.
     */
    private val restarts = LinkedHashMap<Long, Restart>()
    private var nextRestartId = 0L

    /** Once per process: a new process holds no apps. */
    fun setup(application: Application) {
        this.application = application
        apps.clear()
        restarts.clear()
        currentApp = null
        scale = application.resources.displayMetrics.density
        // Infix `and` binds tighter than `!=`, so this tests only the debuggable bit of the flags.
        APKConfig.DEBUG = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun initUTSComponents(application: Application) {
        for (name in moduleRegisters) {
            try {
                // The module's companion is read through its static Companion field, then its
                // registerUTSMethod is called. A missing class is logged and skipped, so a build
                // without that module still starts.
                val companion = Class.forName(name).getField("Companion").get(null)
                companion.javaClass.getMethod("registerUTSMethod").invoke(companion)
                UniLog.d("HostEngine", "module registered: $name")
            } catch (e: ClassNotFoundException) {
                UniLog.d("HostEngine", "module not in this build: $name")
            }
        }
        // Registers run on every call, hooks only on the first. setup does not reset hooksRun, so
        // hooks run once per process.
        if (hooksRun) return
        hooksRun = true
        for (name in hookProxies) {
            try {
                (Class.forName(name).getDeclaredConstructor().newInstance() as UTSAndroidHookProxy).onCreate(application)
            } catch (e: ClassNotFoundException) {
                UniLog.d("HostEngine", "hook not in this build: $name")
            }
        }
    }

    fun setDevToolsInfo(info: String?) {
        devToolsInfo = info
    }

    fun createApp(appId: String, config: AppConfig, redirectUrl: String?): UniAppRuntime {
        // The id is taken, then incremented: the first app gets 1 and the next 2. Ids are not
        // reused within a process.
        val app = UniAppRuntime(appId, nextRuntimeId++, config, redirectUrl)
        apps.add(app)
        return app
    }

    fun activateApp(app: UniAppRuntime) {
        currentApp = app
    }

    fun findAppById(id: Int): UniAppRuntime? = apps.firstOrNull { it.runtimeId == id }

    /**
     * Last match: when two runtimes share an app id, the one created later is returned.
     */
    fun findAppByAppId(appId: String): UniAppRuntime? = apps.lastOrNull { it.getAppIdStr() == appId }

    /** The current app when it runs, else the newest running one. */
    fun findTopRunningApp(): UniAppRuntime? =
        currentApp?.takeIf { it.isRunning() } ?: apps.lastOrNull { it.isRunning() }

    fun isAppStopping(app: UniAppRuntime): Boolean = app.state.get() == AppState.STOPPING

    /** Running, with a live activity that shows it. */
    fun isAppAlive(app: UniAppRuntime): Boolean = app.isRunning() && (app.getActivity() != null ||
        app.pageManager.pages.values.any { it.activity?.let { a -> !a.isFinishing && !a.isDestroyed } == true })

    /** The app is stopped: it is forgotten, and the engine drops it. */
    fun destroyAppWithCompletion(app: UniAppRuntime) {
        // forget runs before the bridge call, so the app is already STOPPED and out of the list
        // when the engine drops it.
        forget(app)
        Bridge.destroyApp(app.runtimeId)
    }

    private fun forget(app: UniAppRuntime) {
        app.state.set(AppState.STOPPED)
        apps.remove(app)
        if (currentApp === app) currentApp = null
    }

    /**
     * Tears the app down and starts a fresh runtime in its launcher activity. False when the app
     * has no launcher activity or is not running.
     */
    fun restartApp(app: UniAppRuntime, originalUrl: String?): Boolean {
        val activity = app.getActivity() ?: return false
        val id = ++nextRestartId
        // The request is recorded before restartRuntime so the teardown callbacks, which look the
        // id up, can find it. A false result removes it again.
        restarts[id] = Restart(app, activity, originalUrl)
        if (!app.restartRuntime(id)) {
            restarts.remove(id)
            return false
        }
        return true
    }

    /**
     * True from restartApp until the record is removed by a start report or a cancel.
     */
    fun isRuntimeRestarting(app: UniAppRuntime): Boolean = restarts.values.any { it.app === app }

    fun onRuntimeRestartNativeTeardownStarted(requestId: Long) {
        UniLog.d("HostEngine", "restart $requestId: native teardown started")
    }

    /** The engine has dropped the old app: the launcher activity starts the new one. */
    fun onRuntimeRestartNativeTeardownFinished(requestId: Long) {
        // An unknown or already removed id does nothing.
        val restart = restarts[requestId] ?: return
        forget(restart.app)
        restart.activity.recreateRuntimeForRestart(restart.url, requestId)
    }

    /**
     * A fresh runtime that started takes its first resume (no onShow) and is launched by the
     * engine, as at the first launch.
     */
    fun onRuntimeRestartAppStarted(app: UniAppRuntime, started: Boolean) {
        // The match is by launcher activity, because the new runtime is a different object from
        // the one recorded. No match means this start was not part of a restart.
        val id = restarts.entries.firstOrNull { it.value.activity === app.getActivity() }?.key ?: return
        onRuntimeRestartAppStartedFallback(id, started)
        if (!started) return
        app.resumeApp()
        Bridge.launchApp(app.runtimeId, "")
    }

    fun onRuntimeRestartAppStartedFallback(requestId: Long, started: Boolean) {
        // The record goes whether or not the start succeeded, which ends isRuntimeRestarting for
        // the old app.
        restarts.remove(requestId)
        UniLog.d("HostEngine", "restart $requestId: app started=$started")
    }

    fun cancelRuntimeRestartAwaitingConfirmation(requestId: Long) {
        restarts.remove(requestId)
    }
}
