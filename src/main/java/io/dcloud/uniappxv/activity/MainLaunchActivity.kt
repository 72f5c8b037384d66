/*
 * A launcher activity tied to the fixed app id "main"; all launch behaviour comes from
 * AppLaunchActivity.
 */
package io.dcloud.uniappxv.activity

/**
 * The launcher's entry: starts the app whose config is assets/apps/main/config.json.
 */
class MainLaunchActivity : AppLaunchActivity() {
    override fun getAppIdStr(): String = "main"
}
