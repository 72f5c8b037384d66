/*
 * Sets HostEngine up first, then registers activity lifecycle tracking, so the engine's
 * application and density are in place before any activity is created.
 */
package io.dcloud.uniappxv

import android.app.Application
import io.dcloud.uniappxv.activity.UniActivityLifecycle

/**
 * The process: sets the host engine up and follows the page activities' lifecycle.
 */
class UniApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        HostEngine.setup(this)
        UniActivityLifecycle.registerActivityLifecycle(this)
    }
}
