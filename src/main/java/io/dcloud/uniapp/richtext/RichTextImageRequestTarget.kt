/*
 * Receives the outcome of one image load for a rich text view and posts it to the view's main
 * handler before touching any state. A result is applied only if the view is still open, no host
 * destroy is pending, and both the request generation and the engine match those captured when the
 * request was made. Otherwise the request is only marked complete, so stale bitmaps and errors
 * never reach a replaced engine.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

internal class RichTextImageRequestTarget(
    private val view: RichTextView,
    private val requestVersion: Int,
    private val engine: RichTextEngine,
    private val url: String
) : RichTextImageTarget {
    override fun onBitmapReady(bitmap: Bitmap) {
        view.mainHandler.post {
            if (
                !view.isClosed &&
                !view.hostDestroyPending &&
                view.imageRequestGeneration == requestVersion &&
                view.engine === engine
            ) {
                val protectBackgroundBitmap = view.takeImageProtection(url, requestVersion)
                view.completeImageRequest(url, requestVersion)
                RichTextBitmapCache.put(url, bitmap, protectBackgroundBitmap)
                engine.onImageBitmapReady(url, bitmap)
                view.schedulePendingImageBatchFlush(engine)
            } else {
                view.completeImageRequest(url, requestVersion)
            }
        }
    }

    override fun onLoadFailed(error: String) {
        view.mainHandler.post {
            // Completion is recorded before the checks, so the in-flight entry is cleared even
            // when a stale failure is otherwise ignored.
            view.completeImageRequest(url, requestVersion)
            if (
                !view.isClosed &&
                !view.hostDestroyPending &&
                view.imageRequestGeneration == requestVersion &&
                view.engine === engine
            ) {
                engine.onImageFailed(url, error)
                view.refreshTilesAfterImageStateChanged()
            }
        }
    }
}
