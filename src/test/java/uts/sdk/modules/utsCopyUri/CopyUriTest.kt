package uts.sdk.modules.utsCopyUri

import android.net.Uri
import io.dcloud.uniappxv.launchMain
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CopyUriTest {
    @Test
    fun contentUriIsCopiedToTempFile() {
        val activity = launchMain().get()
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse("content://docs/1"), "hello".byteInputStream())
        val result = UTSBridge.invoke("uts-copyUri", 0, "content://docs/1", "a.txt") as String
        val file = File(result.removePrefix("file://"))
        assertEquals(activity.cacheDir.canonicalPath, file.parentFile!!.canonicalPath)
        // The name must be digits, an underscore and the given name, such as 123_a.txt.
        assertTrue(file.name, file.name.matches(Regex("\\d+_a\\.txt")))
        assertEquals("hello", file.readText())
    }

    @Test
    fun otherUrisEscapingSuffixesAndBadCalls() {
        val activity = launchMain().get()
        assertEquals("file:///sdcard/a.txt", UTSBridge.invoke("uts-copyUri", 0, "file:///sdcard/a.txt", "a.txt"))
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse("content://docs/2"), "x".byteInputStream())
        // Lists the cache directory's parent before and after, so a file written outside the cache
        // through ../x would show up as a new entry.
        val before = activity.cacheDir.parentFile!!.list()!!.toSet()
        assertEquals("content://docs/2", UTSBridge.invoke("uts-copyUri", 0, "content://docs/2", "../x"))
        assertEquals(before, activity.cacheDir.parentFile!!.list()!!.toSet())
        assertThrows(UTSError::class.java) { UTSBridge.invoke("uts-copyUri", 0, "content://docs/2") }
        assertThrows(UTSError::class.java) { UTSBridge.invoke("uts-copyUri", 1, "content://docs/2", "a") }
    }
}
