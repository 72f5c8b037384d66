/*
 * Maps the strings "black" and "white" to a window's light-status-bar appearance and back. On
 * Android 11 and later it goes through the insets controller. Below that it uses the decor view's
 * system UI visibility bits, keeping all other bits unchanged.
 */
package io.dcloud.uniappxv

import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat

object StatusBarStyle {
    @Suppress("DEPRECATION")
    fun setStatusBarStyle(window: Window?, style: String?) {
        if (window == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新API
            val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
            // Any style other than "black", including null, turns the light appearance off.
            windowInsetsController.isAppearanceLightStatusBars = style == "black"
        } else {
            // Android 11以下使用旧API
            var flags = window.decorView.systemUiVisibility
            if (style == "black") {
                // 设置状态栏为黑色文字/图标
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // 设置状态栏为白色文字/图标
                if ((flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                    flags = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
            window.decorView.systemUiVisibility = flags
        }
    }
    
    fun getStatusBarStyle(window: Window): String {
        val isLightStatusBar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars
        } else {
            (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // A light status bar means dark icons, which is reported as "black".
        return if (isLightStatusBar) "black" else "white"
    }
}
