/*
 * Holds back drawing of the launch activity while the splash must stay up, then sets the window
 * background from the theme and unregisters itself. Returning false cancels the current draw, so
 * the listener runs again on the next pass until it returns true. When the splash auto-closes
 * after onShow, the wait also lasts until the gate page is ready.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewTreeObserver
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.utils.UniLog

internal class SplashPreDrawListener(
    private val activity: AppLaunchActivity,
    private val runningApp: UniAppRuntime,
    private val observer: ViewTreeObserver,
    private val view: View
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        val gatePage = activity.resolveSplashGatePage(runningApp)
        val gateReady = gatePage?.isReady == true

        // 启动页需要保持，或 onShow 后页面尚未就绪时，继续等待
        if (activity.shouldKeepOnScreen) {
            return false
        }
        if (activity.shouldAutoClose && activity.lastEvent == "onShow" && gatePage != null) {
            if (!gateReady) return false
        }

        // 到这里才切换背景色：内容已就绪后再处理主题背景
        val appTheme = runningApp.appTheme
        // An appTheme of -1 defers to the system theme. Mode 0 selects a black background, and any
        // other mode selects white.
        val themeMode = if (appTheme == -1) runningApp.systemTheme else appTheme
        val bgId = if (themeMode == 0) android.R.color.black else android.R.color.white
        activity.window.setBackgroundDrawableResource(bgId)
        try {
            // A dead observer can no longer remove listeners, so the view's current observer is
            // used instead.
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(this)
            } else {
                view.viewTreeObserver.removeOnPreDrawListener(this)
            }
        } catch (e: Exception) {
            UniLog.e("AppLaunchActivity", "removeOnPreDrawListener failed", e)
        }
        activity.preDrawListener = null
        return true
    }
}
