/*
 * Parses a flag string leniently: "TRUE" gives true, while "yes" or "1" gives the default.
 */
package io.dcloud.uniappxv.utils

object ValueHelper {
    /**
     * "true" and "false" in any case; anything else, null included, gives the default.
     */
    fun toBoolean(value: String?, default: Boolean): Boolean = value?.lowercase()?.toBooleanStrictOrNull() ?: default
}
