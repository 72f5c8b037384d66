/*
 * Drives the _uni-crash module only through UTSBridge.invoke by method id, as script code would:
 * the hook is created and started with the app, then crash records under the app cache's uni-crash
 * folder are made, listed, uploaded and deleted. setUp registers the module's methods and clears
 * Robolectric's record of killed processes before each test, so a kill that idleUntil sees belongs
 * to the current test. Each crash ends in a recorded process kill, not a real one, so a test can
 * go on after it and read what the handler saved.
 */
package uts.sdk.modules.DCloudUniCrash

import android.os.Looper
import android.os.Process
import io.dcloud.uniappxv.idleUntil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.time.Duration

// A sandbox of its own: the JVM has one default crash handler, and a test class in another sandbox
// that starts the app installs that sandbox's handler, which this class's module never reaches.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["uts.sdk.modules.DCloudUniCrash"])
class CrashModuleTest {
    /**
     * The Robolectric application, passed to onCreate and used to find the cache directory where
     * crash files are written.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every module call goes through the bridge with the module name and a numeric method id, and
     * the arguments are passed on as they are.
     */
    private fun call(id: Int, vararg args: Any?) = UTSBridge.invoke("_uni-crash", id, *args)

    /**
     * Method 6 lists the saved crashes, and the tests read each entry by its type, log and name
     * keys.
     */
    @Suppress("UNCHECKED_CAST")
    private fun crashInfo() = call(6) as UTSArray<UTSJSONObject>

    /** Runs the crash hook as the script side does: a CrashHook instance, then its onCreate. */
    private fun runHook() = call(1, call(0), app)

    @Before
    fun setUp() {
        // Uploads go to a closed port on this machine, never out: they fail, as offline.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        // Registration has to come before any call, since the bridge looks methods up by module
        // and id and throws for an id it doesn't know.
        UniUTSMethodRegister.registerUTSMethod()
        // A kill recorded by an earlier test would make the idleUntil checks below pass at once.
        ShadowProcess.clearKilledProcesses()
    }

    @Test
    fun crashIsSavedAndReachesCallback() {
        runHook()
        // Starting the hook creates the native crash folder before any crash has happened.
        assertTrue(File(app.cacheDir, "uni-crash/c").isDirectory)
        var crashes = 0
        var saved = UTSArray<UTSJSONObject>()
        // The callback takes a copy of the crash list at the moment it runs, so the later
        // deletions don't change what is checked.
        val callback = UTSCallback<Any?> { crashes++; saved = crashInfo() }
        call(2, callback)
        // The same callback is registered twice, and the count of 1 below shows it is still called
        // once per crash.
        call(2, callback)
        // Method 3 throws a RuntimeException with the message createAppCrash, which the installed
        // handler saves as a java crash.
        call(3)
        // The handler ends by killing the process, which Robolectric records instead.
        idleUntil { ShadowProcess.wasKilled(Process.myPid()) }
        assertEquals(1, crashes)
        val info = saved.single()
        assertEquals("java", info["type"])
        assertTrue((info["log"] as String).contains("RuntimeException: createAppCrash"))

        // After method 4 the next crash is still saved and still kills the process, but the
        // callback count stays at 1.
        call(4)
        ShadowProcess.clearKilledProcesses()
        call(3)
        idleUntil { ShadowProcess.wasKilled(Process.myPid()) }
        assertEquals(1, crashes)
        // Two crashes are saved by now, and deleting only the first by name must leave the others
        // in the same order.
        val names = crashInfo().map { it["name"] }
        call(7, info["name"])
        assertEquals(names - info["name"], crashInfo().map { it["name"] })
        // With no name, method 7 deletes every saved crash.
        call(7)
        assertEquals(0, crashInfo().size)
    }

    @Test
    fun reportSwitchOffStopsUploadStep() {
        val dir = File(app.cacheDir, "uni-crash/java").apply { mkdirs() }
        fun copies(vararg names: String) = names.forEach { File(dir, it).writeText("same stack") }
        // The hook posts the upload step one second later.
        fun uploadStep() = runHook().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // 300 java crash files named 0 to 299, all with the same stack text.
        copies(*Array(300) { "$it" })
        val native = File(app.cacheDir, "uni-crash/c").apply { mkdirs() }
        File(native, "n.dmp").writeText("dump")
        // Method 5 sets the report switch that decides whether the upload step sends anything.
        call(5, true)
        uploadStep()
        // Switched on, the upload step sends one copy and deletes the others unsent, while the
        // crash info is read: a file deleted after the listing is left out.
        idleUntil { crashInfo().count { it["type"] == "java" } == 1 && !File(native, "n.dmp").exists() }
        // The native dump is sent as a zip; the upload fails offline and the zip stays for a later run.
        Thread.sleep(500)
        assertEquals(listOf("n.zip"), crashInfo().filter { it["type"] == "native" }.map { it["name"] })
        // Deletes everything saved, the zip included, so the count below sees only the two new
        // copies.
        call(7)
        copies("a", "b")
        // With the switch off, both identical copies are kept: nothing is sent and nothing is
        // deleted.
        call(5, false)
        uploadStep()
        // The wait gives a background upload time to act, if one ran, before the files are
        // counted.
        Thread.sleep(500)
        assertEquals(2, crashInfo().size)
    }

    @Test
    fun wrongArgumentCountsThrow() {
        fun error(block: () -> Unit) = assertThrows(UTSError::class.java, block).message
        // A wrong argument count fails at the bridge with a message naming the method and the
        // number of arguments received, and an unregistered id fails naming the module.
        assertEquals("CrashHook.onCreate parameters length error, got 0 parameters", error { call(1, call(0)) })
        assertEquals("__deleteAppCrashInfo parameters length error, got 2 parameters", error { call(7, "a", "b") })
        assertEquals("methodId 8 not found in module _uni-crash", error { call(8) })
    }
}
