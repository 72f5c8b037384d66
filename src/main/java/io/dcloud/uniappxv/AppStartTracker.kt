/*
 * Keeps launch timestamps in milliseconds. AppStartTimes and AppStartTracker.Record are each made
 * on first lookup of an app id, so get and getRecord never return null. The tracker's startTime is
 * fixed when the object is first loaded.
 */
package io.dcloud.uniappxv

import java.util.concurrent.ConcurrentHashMap

/**
 * When the launch of each app id started, as AppLaunchActivity records it.
 */
class AppStartTimes {
    @Volatile
    var startTime = 0L

    companion object {
        private val times = ConcurrentHashMap<String, AppStartTimes>()

        fun get(appId: String): AppStartTimes = times.getOrPut(appId) { AppStartTimes() }
    }
}

/**
 * Process start and, per app id, the time its launch finished.
 */
object AppStartTracker {
    class Record {
        @Volatile
        var launchTime = 0L
    }

    val startTime = System.currentTimeMillis()
    val records = ConcurrentHashMap<String, Record>()

    fun getRecord(appId: String): Record = records.getOrPut(appId) { Record() }
}
