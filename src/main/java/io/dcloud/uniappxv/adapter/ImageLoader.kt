/*
 * Loads a bitmap for a url on a small shared pool of background threads and hands the result to a
 * BitmapListener on the main thread through ThreadManager.runOnUI. open picks the stream source
 * from the url, and decode reads that source twice: first the bounds, then the pixels. loadBitmap
 * wraps the task's Future in a handle whose cancel interrupts it. Any exception while opening or
 * decoding ends in onFail instead of reaching the caller.
 */
package io.dcloud.uniappxv.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.utils.ThreadManager
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface ImageLoaderAdapter {
    fun loadBitmap(url: String, width: Int, height: Int, listener: BitmapListener?): RequestHandle?

    interface RequestHandle {
        fun cancel()
    }
}

/**
 * Decodes images off the main thread and reports on it: app assets
 * (file:///android_asset/...), files and content uris. The image is sampled down to about
 * width x height when both are positive.
 */
class ImageLoaderImpl : ImageLoaderAdapter {
    override fun loadBitmap(url: String, width: Int, height: Int, listener: BitmapListener?): ImageLoaderAdapter.RequestHandle? {
        // Every failure, such as an unsupported scheme, a missing file or a null content stream
        // hit by the non-null assertions, becomes a null bitmap here, so the listener hears of it
        // through onFail instead of the exception ending the pool task.
        val future = executor.submit {
            val bitmap = try {
                decode(url, width, height)
            } catch (e: Exception) {
                null
            }
            ThreadManager.runOnUI {
                if (bitmap != null) listener?.onSuccess(bitmap) else listener?.onFail("loadBitmap: cannot decode $url")
            }
        }
        return Handle(future)
    }

    private class Handle(val future: Future<*>) : ImageLoaderAdapter.RequestHandle {
        override fun cancel() {
            future.cancel(true)
        }
    }

    private fun open(url: String): InputStream {
        val uri = Uri.parse(url)
        val context = HostEngine.application
        return when {
            // The asset prefix is tested before the scheme because asset urls also parse with the
            // file scheme.
            url.startsWith(ASSET_PREFIX) -> context.assets.open(url.removePrefix(ASSET_PREFIX))
            uri.scheme == "file" -> java.io.FileInputStream(uri.path!!)
            uri.scheme == "content" -> context.contentResolver.openInputStream(uri)!!
            else -> throw IllegalArgumentException("unsupported url $url")
        }
    }

    private fun decode(url: String, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills outWidth and outHeight, and it uses up the stream, so the
        // second pass opens the url again.
        open(url).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        if (width > 0 && height > 0) {
            // Doubles the sample while the next halving still covers the target: 4000x3000 for
            // 500x400 stops at 4 (1000x750), because 8 would give a height of 375.
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        }
        val bitmap = open(url).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: return null
        if (width <= 0 || height <= 0 || (bitmap.width == width && bitmap.height == height)) return bitmap
        // The sampled bitmap is then scaled to exactly width x height, so 1000x750 becomes
        // 500x400.
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    companion object {
        private const val ASSET_PREFIX = "file:///android_asset/"
        /**
         * Two daemon threads shared by every loader: at most two decodes run at once, and pending
         * decodes do not keep the process alive.
         */
        private val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "uni-image").apply { isDaemon = true } }
    }
}
