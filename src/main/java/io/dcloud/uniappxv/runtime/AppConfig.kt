/*
 * Reads an app's config.json from the assets into an AppConfig, with defaults for the optional
 * keys, and checks the config's compiler rule version against the one the runtime was built for.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import org.json.JSONObject

/**
 * An app's config, read from assets/apps/<appId>/config.json. pages maps a route to its style.
 */
class AppConfig(
    val name: String,
    val entryPagePath: String,
    val pages: Map<String, Map<String, Any?>>,
    val pageOrientation: String?,
    val splashScreen: Map<String, Any?>?,
    val isShowSplashAd: Boolean,
    val isJSEngine: Boolean,
    val dynamicRender: Boolean,
    val defaultAppTheme: String,
    val compilerRuleVersion: Int?
)

object AppConfigFactory {
    /**
     * Null when the app id has no config in the assets.
     */
    fun create(context: Context, appId: String): AppConfig? {
        // Only a read failure yields null; malformed JSON, a missing entryPagePath or a page style
        // that is not an object throws from JSONObject.
        val text = try {
            context.assets.open("apps/$appId/config.json").bufferedReader().use { it.readText() }
        } catch (e: java.io.IOException) {
            return null
        }
        val json = JSONObject(text)
        val pages = json.optJSONObject("pages")
        // A missing name falls back to the app id, and a missing or empty pageOrientation becomes
        // null.
        return AppConfig(
            name = json.optString("name", appId),
            entryPagePath = json.getString("entryPagePath"),
            pages = pages?.keys()?.asSequence()?.associateWith { toMap(pages.getJSONObject(it)) } ?: emptyMap(),
            pageOrientation = json.optString("pageOrientation").ifEmpty { null },
            splashScreen = json.optJSONObject("splashScreen")?.let(::toMap),
            isShowSplashAd = json.optBoolean("showSplashAd", false),
            isJSEngine = json.optBoolean("jsEngine", false),
            dynamicRender = json.optBoolean("dynamicRender", false),
            defaultAppTheme = json.optString("defaultAppTheme", "light"),
            compilerRuleVersion = if (json.has("compilerRuleVersion")) json.getInt("compilerRuleVersion") else null
        )
    }

    /**
     * The copy is shallow: nested objects and arrays stay JSONObject and JSONArray, and a JSON
     * null stays JSONObject.NULL.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { json.opt(it) }
}

object CompilerRuleVersionChecker {
    /** The compiler rule version this runtime was built for. */
    const val RULE_VERSION = 1

    /**
     * A config without a version never mismatches; version 2 against RULE_VERSION 1 does.
     */
    fun isMismatch(config: AppConfig): Boolean =
        config.compilerRuleVersion != null && config.compilerRuleVersion != RULE_VERSION
}
