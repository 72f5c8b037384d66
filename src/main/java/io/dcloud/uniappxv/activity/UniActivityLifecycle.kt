/*
 * Process-wide lifecycle callbacks, registered through registerActivityLifecycle, that track the
 * top activity and count started UniPageActivity instances per app id. An app's first started page
 * activates and resumes its runtime. When its count drops back to zero, onHide goes to both the
 * native event manager and the app's own listeners. Resuming any activity makes it the top
 * activity and lets the runtime consume a waiting intent after its first launch.
 */
package io.dcloud.uniappxv.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniAppEvent
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

object UniActivityLifecycle : Application.ActivityLifecycleCallbacks {
    /**
     * Held weakly so this process-level object never keeps a destroyed activity alive.
     */
    private var topActivityRef: WeakReference<Activity>? = null
    var isBackground = false
    /**
     * Worked case: two started pages of app 3 give a count of 2. Stopping one leaves 1, so no
     * onHide is sent.
     */
    private val activityCounts = LinkedHashMap<Int, Int>()

    fun getTopActivity(): Activity? = topActivityRef?.get()

    fun setTopActivity(activity: Activity) {
        topActivityRef = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        (activity as? UniPageActivity)?.let {
            // Only positive ids are activated, but every id is counted.
            if (it.getAppId() > 0) {
                HostEngine.findAppById(it.getAppId())?.let(HostEngine::activateApp)
            }
            val appId = it.getAppId()
            val count = (activityCounts[appId] ?: 0) + 1
            activityCounts[appId] = count
            // A count of 1 means this is the app's first started page, so the process is in the
            // foreground and the app resumes.
            if (count == 1) {
                isBackground = false
                HostEngine.findAppById(appId)?.apply {
                    resumeApp()
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        topActivityRef = WeakReference(activity)
        (activity as? UniPageActivity)?.let {
            if (it.getAppId() > 0) {
                HostEngine.findAppById(it.getAppId())?.let(HostEngine::activateApp)
            }
            HostEngine.findAppById(it.getAppId())?.apply {
                // A pending intent is consumed only after the first launch has finished.
                if (!this.firstLaunch &&this.pendingIntentInfo != null) {
                    this.consumePendingIntent()
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        (activity as? UniPageActivity)?.let {
            val appId = it.getAppId()
            // A stop with no recorded start falls back to 1, so it yields 0 rather than -1.
            val count = (activityCounts[appId] ?: 1) - 1
            activityCounts[appId] = count
            // Activities closing for app exit send no onHide and leave isBackground unchanged.
            if (count == 0 && !it.isClosingForAppExit) {
                // The process is in the background only when no app has a started page left.
                isBackground = activityCounts.values.all { started -> started <= 0 }
                HostEngine.findAppById(appId)?.apply {
                    if (CEventManager.hasAppEventListener(this.appId, "onHide")) {
                        CEventManager.notifyAppEvent(this, UniAppEvent("onHide"))
                    }
                    this.appEventListeners.apply {
                        if (hasListeners("onHide")) {
                            dispatchEvent(UniAppEvent("onHide"))
                        }
                    }
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when it still points at the destroyed activity.
        if (topActivityRef?.get() === activity) {
            topActivityRef?.clear()
        }
    }

    fun registerActivityLifecycle(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }
}
