/*
 * Maps the config's defaultAppTheme to the runtime's integer code; any value other than dark or
 * auto, light included, gives 1.
 */
package io.dcloud.uniappxv.utils

object AppThemeUtils {
    /**
     * The app theme in the runtime's encoding: 0 dark, 1 light, -1 auto (follows the system).
     */
    fun getAppTheme(appId: String, defaultAppTheme: String): Int = when (defaultAppTheme) {
        "dark" -> 0
        "auto" -> -1
        else -> 1
    }
}
