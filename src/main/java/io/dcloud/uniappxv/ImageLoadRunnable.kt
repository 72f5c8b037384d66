/*
 * Runs on the view side once a decode finishes, installing the decoded image only if the view's
 * generation and URL still match this request. An animated image is retained through
 * UniImageView.retainBitmapRef, a static bitmap is swapped into currentBitmapRef, and a drawable
 * replaces any held bitmap. A load event is then sent to the view's element when one was built.
 * Finally loadFinished is set and the pending-request fields are cleared if they still describe
 * this request.
 */
package io.dcloud.uniappxv

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import io.dcloud.uniappxv.utils.UniLog

/**
 * Applies a decoded image to the target if the request is still current. bitmapRef is closed in
 * the finally block, or at once when the result is dropped.
 */
class ImageLoadRunnable(
    private val requestTarget: UniImageView,
    private val generation: Long,
    private val url: String,
    private val imageRef: CloseableReference<CloseableImage>?,
    private val bitmapRef: CloseableReference<CloseableImage>?,
    private val target: UniImageView,
    private val eventFactory: ImageEventFactory,
    private val imageUrl: String,
    private val bitmapKey: String,
    private val requestId: Long
) : Runnable {
    override fun run() {
        // Both the generation and the URL must match the view's current values, so a newer request
        // that changes either one makes this result stale.
        if (generation != requestTarget.currentGeneration || url != requestTarget.currentUrl) {
            CloseableReference.closeSafely(imageRef)
            CloseableReference.closeSafely(bitmapRef)
            return
        }
        var event: UniImageLoadEvent? = null
        try {
            event = bitmapRef?.let {
                val image = it.get()
                when (image) {
                    is CloseableAnimatedImage -> {
                        target.setDrawable(null)
                        // The clone gives the view its own reference to keep, because bitmapRef
                        // itself is closed in the finally block; without the clone the retained
                        // image would be released while the view still uses it.
                        val retainedRef = it.clone()
                        UniImageView.retainBitmapRef(target, retainedRef)
                        eventFactory.createEvent(imageUrl, bitmapKey, image.width, image.height)
                    }

                    is CloseableBitmap -> {
                        target.releaseCurrentBitmap()
                        target.setDrawable(null)
                        val bitmap = image.underlyingBitmap
                        val retainedRef = it.clone()
                        // The new reference is stored and the bitmap set before the old reference
                        // is closed, so the view never points at a closed bitmap in between.
                        val oldRef = target.currentBitmapRef
                        target.currentBitmapRef = retainedRef
                        target.setBitmap(bitmap)
                        UniImageView.closeBitmapRef(oldRef)
                        eventFactory.createEvent(imageUrl, bitmapKey, image.width, image.height)
                    }

                    is BitmapCloseableImage -> {
                        target.releaseCurrentBitmap()
                        target.setDrawable(null)
                        val bitmap = image.bitmap
                        val retainedRef = it.clone()
                        val oldRef = target.currentBitmapRef
                        target.currentBitmapRef = retainedRef
                        target.setBitmap(bitmap)
                        UniImageView.closeBitmapRef(oldRef)
                        eventFactory.createEvent(imageUrl, bitmapKey, image.bitmap.width, image.bitmap.height)
                    }

                    is DrawableCloseableImage -> {
                        target.releaseCurrentBitmap()
                        // A drawable result holds no bitmap reference, so any previous one is
                        // detached, the bitmap is cleared, and the old reference is closed.
                        val oldRef = target.currentBitmapRef
                        target.currentBitmapRef = null
                        target.setBitmap(null)
                        UniImageView.closeBitmapRef(oldRef)
                        val width = image.width
                        val height = image.height
                        val drawable =
                            ImageDrawable(image.drawable).apply { setBounds(0, 0, width, height) }
                        target.setDrawable(drawable)
                        eventFactory.createEvent(imageUrl, bitmapKey, width, height)
                    }

                    else -> null
                }
            }
        } catch (ex: Exception) {
            UniLog.e(target.logTag, "load image fail for $ex")
        } finally {
            // event stays null when bitmapRef is null, the image type is not handled, or an
            // exception was thrown; no event is sent then.
            if (event == null) {
                UniLog.e(target.logTag, "event is null,url = $imageUrl,bitmapRef = $bitmapRef")
            }
            event?.let { target.eventHolder.element?.dispatchEvent(it) }
            CloseableReference.closeSafely(bitmapRef)
        }
        // This runs on every non-stale path, including a failed or unhandled image, so the view is
        // marked finished even when no event was sent.
        target.loadFinished.set(true)
        // Pending state is cleared only when it still names this request id and key; a newer
        // request keeps its pending fields.
        if (target.pendingRequestId == requestId && target.pendingUrl == bitmapKey) {
            target.pendingLoad = null
            target.pendingRequestId = null
            target.pendingUrl = null
        }
    }
}
