/*
 * Checks the bitmap paths of the runtime. loadBitmap decodes a file at a requested size and
 * reports failures, and viewToTempFilePathSuspendLambda writes a PNG and calls its callbacks. The
 * listener adds a Bitmap on success and the message on failure to results, in order. Native
 * graphics mode makes the pixel reads real.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.runtime.ViewToTempFilePathOptions
import io.dcloud.uniappxv.runtime.ViewToTempFilePathSuccess
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapsTest {
    private val results = mutableListOf<Any>()
    private val listener = object : BitmapListener {
        override fun onSuccess(bitmap: Bitmap) { results += bitmap }
        override fun onFail(message: String) { results += message }
    }

    /**
     * Every pixel is solid red, so one pixel read shows that decoding and scaling kept the image.
     */
    private fun redImage(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test
    fun loadBitmapDecodesTheImageAtTheSizeAsked() {
        launchMain()
        val file = File.createTempFile("image", ".png").apply { deleteOnExit() }
        ResourceUtils.saveBitmap(redImage(40, 20), file.path)
        // A 40×20 image is asked for at 10×5. The pixel read at (9, 4) is the bottom-right corner
        // of the result.
        HostEngine.currentApp!!.loadBitmap("file://${file.path}", 10, 5, listener)
        idleUntil { results.isNotEmpty() }
        val bitmap = results.single() as Bitmap
        assertEquals(listOf(10, 5, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(9, 4)))
    }

    @Test
    fun emptySrcFailsAtOnceAndAMissingFileFailsThroughTheListener() {
        launchMain()
        val app = HostEngine.currentApp!!
        // An empty src returns null and calls onFail at once, before any looper idling.
        assertNull(app.loadBitmap("", 10, 10, listener))
        assertEquals(listOf("loadBitmap: src is empty"), results)
        // A missing file fails later, so the test waits for the second result.
        app.loadBitmap("missing.png", 10, 10, listener)
        idleUntil { results.size == 2 }
        // A path of the app's own is looked for in its assets.
        assertEquals("loadBitmap: cannot decode file:///android_asset/apps/main/missing.png", results[1])
    }

    @Test
    fun viewSnapshotIsSavedThenSuccessAndCompleteGetItsPath() = runBlocking<Unit> {
        val path = File(System.getProperty("java.io.tmpdir"), "snapshots-${System.nanoTime()}/shot.png").path
        // One lambda serves as both success and complete callback, and each call appends the
        // argument it gets.
        val options = ViewToTempFilePathOptions({ results += it }, { results += it })
        viewToTempFilePathSuspendLambda(redImage(4, 3), path, options)
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(listOf(4, 3, Color.RED), listOf(saved.width, saved.height, saved.getPixel(3, 2)))
        assertEquals(path, (results[0] as ViewToTempFilePathSuccess).tempFilePath)
        // Success and complete receive the same result object.
        assertSame(results[0], results[1])

        // A file that cannot be written (its folder is a file) runs neither callback.
        results.clear()
        // runCatching tolerates a save that throws. Either way, no callback may run.
        runCatching { viewToTempFilePathSuspendLambda(redImage(1, 1), "$path/x.png", options) }
        assertTrue(results.isEmpty())
        File(path).parentFile.deleteRecursively()
    }
}
