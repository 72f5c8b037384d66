/*
 * Two launch paths. LaunchRouter brings an app that already runs to the front by reordering its
 * top live activity, and finishProxy closes an activity with no transition. LaunchTask runs the
 * first launch on the launch executor. It checks its generation under LaunchTaskState.lock on
 * entry and again on exit, so a task replaced by a newer one neither launches nor clears the newer
 * task's running flag.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.Intent
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.utils.UniLog

/**
 * Hands a launch to an app that already runs.
 */
object LaunchRouter {
    /**
     * Brings the running app's top page activity to the front. An intent with data is kept as
     * the app's pending intent, for onNewIntent. False when the app shows no live activity.
     */
    fun restoreRunningTask(activity: Activity, app: UniAppRuntime, intent: Intent?, tag: String): Boolean {
        // The top page's activity if it is still alive, else the launcher activity. For example, a
        // finishing top activity falls back to the launcher.
        val target = app.pageManager.currentPage()?.activity?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: app.getActivity() ?: return false
        // The caller already is the target, so there is nothing to bring forward.
        if (target === activity) return false
        // Only the action and the data uri as text are kept; the intent's extras are not.
        intent?.data?.let { app.pendingIntentInfo = IntentInfo(intent.action, it.toString()) }
        UniLog.d(tag, "restore running task of app ${app.runtimeId}")
        // REORDER_TO_FRONT moves the existing instance up instead of making a new one, and
        // SINGLE_TOP keeps a top instance from being recreated.
        activity.startActivity(
            Intent(activity, target.javaClass)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
        return true
    }

    fun finishLaunch(activity: Activity) {
        finishProxy(activity)
    }

    @Suppress("DEPRECATION")
    fun finishProxy(activity: Activity) {
        activity.finish()
        // Zero for both resources turns the close animation off.
        activity.overridePendingTransition(0, 0)
    }
}

/**
 * The launch work off the main thread: the app's code is prepared, then the engine launches the
 * app, which opens its entry page. The flags clear as each step ends; an outdated generation
 * does nothing.
 */
class LaunchTask(private val generation: Int, activity: AppLaunchActivity, private val url: String) : Runnable {
    private val runtimeId = activity.getAppId()

    override fun run() {
        try {
            // An outdated task returns here, and the finally block then leaves running untouched
            // because the generations differ.
            if (synchronized(LaunchTaskState.lock) { generation != LaunchTaskState.generation }) return
            LaunchFlags.initPending = false
            LaunchFlags.loadPending = false
            Bridge.launchApp(runtimeId, url)
            LaunchFlags.launchPending = false
            // If the runtime is gone, the task ends without a launch time; the finally block still
            // runs.
            AppStartTracker.getRecord(HostEngine.findAppById(runtimeId)?.getAppIdStr() ?: return).launchTime =
                System.currentTimeMillis()
        } finally {
            synchronized(LaunchTaskState.lock) {
                if (generation == LaunchTaskState.generation) LaunchTaskState.running = false
            }
        }
    }
}
