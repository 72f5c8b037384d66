/*
 * Holds process-wide state that the launch, page and stop code share: build switches, the launch
 * task's pending flags and generation, the single launch thread, bridge init settings, the app
 * event names, and the stop path's main-thread handler. The objects hold no logic of their own.
 * Readers and writers do their own locking; LaunchTaskState and MainLooperHandlerHolder provide
 * lock fields for it.
 */
package io.dcloud.uniappxv

/**
 * Build-wide switches. DEBUG is the app's debuggable flag, set by HostEngine.setup.
 */
object APKConfig {
    @JvmField
    var DEBUG = false

    @JvmField
    var AUTO_TEST = false
}

enum class AppState { RUNNING, STOPPING, STOPPED }

/**
 * Parts of the launch still to run; the launch task clears them as it goes.
 */
object LaunchFlags {
    @Volatile
    var launchPending = false

    @Volatile
    var initPending = false

    @Volatile
    var loadPending = false
}

/**
 * At most one background launch task runs; generation tells an old task from the current one.
 */
object LaunchTaskState {
    val lock = Any()
    var running = false
    var generation = 0
}

object BackgroundExecutors {
    /**
     * There is one daemon thread, so launch tasks run one after another in the order they are
     * submitted and never keep the process alive.
     */
    val executor: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "uni-launch").apply { isDaemon = true }
    }
}

/**
 * Settings handed to the native bridge at init.
 */
data class BridgeSettings(val maxMessageSize: Int, val logEnabled: Boolean) {
    companion object {
        /**
         * 4 * 1024 * 1024 is 4,194,304 bytes. logEnabled reads APKConfig.DEBUG at the moment
         * defaults() is called, so a call before HostEngine.setup gives false.
         */
        fun defaults() = BridgeSettings(maxMessageSize = 4 * 1024 * 1024, logEnabled = APKConfig.DEBUG)
    }
}

/**
 * The intent that came while the app was in the background, handed to onNewIntent later.
 */
data class IntentInfo(val action: String?, val data: String?)

object EventTypes {
    val supportedTypes = setOf("onBackButton", "onShow", "onHide", "onExit", "onNewIntent", "onThemeChange")
}

object RuntimeFlags {
    val ready = java.util.concurrent.atomic.AtomicBoolean(false)
}

/**
 * The main-looper handler shared by the stop path; generation outdates a stop posted earlier.
 */
object MainLooperHandlerHolder {
    val lock = Any()
    val handler = android.os.Handler(android.os.Looper.getMainLooper())
    var posted = false
    var generation = 0
    var pendingStop: Runnable? = null
}
