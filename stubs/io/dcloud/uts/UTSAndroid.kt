/*
 * Stand-in for the script runtime library (io.dcloud.uts): UTSAndroid, the plug-in modules' view
 * of the Android host (the app's activity, package, device, network and styling helpers), and the
 * hook a module implements to run when the application is created.
 */
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.provider.Settings
import android.webkit.WebSettings
import androidx.core.content.pm.PackageInfoCompat
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import kotlin.math.roundToInt

interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}

object UTSAndroid {
    private val rgbFunction = Regex("^rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)$")

    fun getUniActivity(): Activity? = UniActivityLifecycle.getTopActivity()

    fun `typeof`(value: Any?): String = when (value) {
        is Boolean -> "boolean"
        is String -> "string"
        is Number -> "number"
        is Function<*> -> "function"
        else -> "object"
    }

    /** Releases a native instance registered for the script side. */
    fun destroyInstance(instance: Any) {
        UTSBridge.instances.values.removeAll { it === instance }
    }

    /** Nothing in the app stores a privacy switch, so consent stands. */
    fun isPrivacyAgree(): Boolean = true

    fun getIsOnline(): Boolean {
        val manager = HostEngine.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    private fun packageInfo() = HostEngine.application.let { it.packageManager.getPackageInfo(it.packageName, 0) }

    /** "name" and "code": the version name and code of the app's package. */
    fun getAppVersion(): UTSJSONObject {
        val info = packageInfo()
        return _uO("name" to info.versionName, "code" to PackageInfoCompat.getLongVersionCode(info))
    }

    /** The running app's id (the launcher's app id), or the package name before an app runs. */
    fun getAppId(): String = HostEngine.currentApp?.getAppIdStr() ?: HostEngine.application.packageName

    fun getInnerVersion(): String = PackageInfoCompat.getLongVersionCode(packageInfo()).toString()

    /** The runtime ships inside the app's package, so its version is the package's version name. */
    fun getUniRuntimeVersion(): String = packageInfo().versionName ?: ""

    fun getDeviceID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** "ua": the web view's default user agent, or the system's http.agent without a web view. */
    fun getWebViewInfo(context: Context): UTSJSONObject {
        val ua = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Throwable) {
            System.getProperty("http.agent")
        }
        return _uO("ua" to ua)
    }

    /** "gestureIndicator" under gesture navigation, else "twoButton" or "threeButton". */
    fun getNavigationMode(): String =
        when (Settings.Secure.getInt(HostEngine.application.contentResolver, "navigation_mode", 0)) {
            2 -> "gestureIndicator"
            1 -> "twoButton"
            else -> "threeButton"
        }

    /** A CSS colour: #rgb, #rgba, #rrggbb, #rrggbbaa, rgb(), rgba() or a colour name. Throws on anything else. */
    fun colorWithString(value: String): Int {
        val text = value.trim().lowercase()
        if (text.startsWith("#")) {
            var hex = text.substring(1)
            if (hex.length == 3 || hex.length == 4) hex = hex.map { "$it$it" }.joinToString("")
            require(hex.length == 6 || hex.length == 8) { "Unknown color: $value" }
            val rgb = hex.substring(0, 6).toInt(16)
            val alpha = if (hex.length == 8) hex.substring(6).toInt(16) else 0xFF
            return (alpha shl 24) or rgb
        }
        val match = rgbFunction.matchEntire(text)
        if (match != null) {
            val (r, g, b) = match.groupValues.subList(1, 4).map { it.toInt().coerceIn(0, 255) }
            val alpha = match.groupValues[4].ifEmpty { "1" }.toDouble().coerceIn(0.0, 1.0)
            return Color.argb((alpha * 255).roundToInt(), r, g, b)
        }
        return Color.parseColor(text)
    }

    /** The typeface of a font family by name; Android gives the default one for an unknown name. */
    fun getFontFamily(fontFamily: String): Typeface? = Typeface.create(fontFamily, Typeface.NORMAL)
}
