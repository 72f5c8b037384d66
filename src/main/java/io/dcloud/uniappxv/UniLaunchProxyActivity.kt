/*
 * Acts as an entry point that either brings an already running app task back or forwards the
 * launch to the package's launcher activity, then hands itself to LaunchRouter.finishProxy.
 * onCreate and onNewIntent follow the same path. They first try LaunchRouter.restoreRunningTask
 * when a top running app exists. With no running app, or if the restore fails, they copy the
 * incoming action, data and extras onto the launcher intent.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uniappxv.utils.UniLog

class UniLaunchProxyActivity : Activity() {
    companion object {
        private const val TAG = "UniLaunchProxyActivity"
    }

    fun forwardToLauncher(incomingIntent: Intent?) {
        // This returns null when the package declares no launcher activity, and in that case
        // nothing is started.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            UniLog.w(TAG, "launcher activity not found for package=$packageName")
            return
        }
        val forwardIntent = Intent(launchIntent)
        if (incomingIntent != null) {
            forwardIntent.action = incomingIntent.action
            forwardIntent.data = incomingIntent.data
            incomingIntent.extras?.let { forwardIntent.putExtras(it) }
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing launcher instance and removes the
        // activities above it, instead of stacking a new one. NO_ANIMATION suppresses the
        // transition animation.
        forwardIntent.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                .or(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .or(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        )
        startActivity(forwardIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val incomingIntent = intent
        val runningApp = HostEngine.findTopRunningApp()
        if (runningApp != null) {
            val restored = LaunchRouter.restoreRunningTask(
                this,
                runningApp,
                incomingIntent,
                TAG
            )
            if (restored) {
                LaunchRouter.finishProxy(this)
                return
            }
            UniLog.w(TAG, "running task not restored, forward to launcher activity")
        }
        forwardToLauncher(incomingIntent)
        LaunchRouter.finishProxy(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent replaces getIntent, so later reads of intent see it.
        setIntent(intent)
        val runningApp = HostEngine.findTopRunningApp()
        if (runningApp != null) {
            val restored = LaunchRouter.restoreRunningTask(
                this,
                runningApp,
                intent,
                TAG
            )
            if (restored) {
                LaunchRouter.finishProxy(this)
                return
            }
            UniLog.w(TAG, "running task not restored, forward to launcher activity")
        }
        forwardToLauncher(intent)
        LaunchRouter.finishProxy(this)
    }
}
