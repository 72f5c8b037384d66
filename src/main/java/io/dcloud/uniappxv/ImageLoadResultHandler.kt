/*
 * Turns an image loader callback into a load or error event on the image element. The callback is
 * moved to the UI thread and dropped if the element has since started a newer request or changed
 * its src. On success with a known size, the size is stored in the app's image loader and passed
 * to the bridge. For modes 3 and 4, the element's id is also added to its page's dirty set.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEventDetail
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import io.dcloud.uniappxv.runtime.UniImageLoadEventDetail
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog

class ImageLoadResultHandler(
    private val image: ImageElement,
    private val requestVersion: Long,
    private val url: String,
    private val runningApp: UniAppRuntime
) : ImageLoadListener {
    override fun onImageLoaded(
        loadedUrl: String?,
        result: Boolean,
        map: HashMap<String, Any?>?
    ) {
        ThreadManager.runOnUI {
            handleImageLoadResult(
                image = image,
                requestVersion = requestVersion,
                storedUrl = url,
                map = map,
                handler = this,
                result = result,
                url = loadedUrl,
                runningApp = runningApp
            )
        }
    }

    companion object {
        private fun handleImageLoadResult(
            image: ImageElement,
            requestVersion: Long,
            storedUrl: String,
            map: HashMap<String, Any?>?,
            handler: ImageLoadResultHandler,
            result: Boolean,
            url: String?,
            runningApp: UniAppRuntime
        ) {
            // Stale results are ignored, because a newer request version or a different src means
            // this callback no longer describes what the element shows.
            if (requestVersion != image.requestVersion) return
            if (storedUrl != image.src) return
            var event: UniEvent? = null
            if (map != null) {
                if (result) {
                    // Encoded dimensions win. If either is missing or non-positive, both fall back
                    // to the width and height entries, so encoded 0x600 with width 800 and height
                    // 600 yields 800x600.
                    var width = map["encoded_width"] as? Int ?: 0
                    var height = map["encoded_height"] as? Int ?: 0
                    if (width <= 0 || height <= 0) {
                        width = map["width"] as? Int ?: 0
                        height = map["height"] as? Int ?: 0
                    }
                    // The size is recorded only when it is known, but the load event is still sent
                    // and may carry 0x0.
                    if (url != null && width > 0 && height > 0) {
                        runningApp.imageLoader.setImageSize(url, ImageSize(width, height))
                        Bridge.updateImageOriginalSize(storedUrl, width, height)
                        if (image.mode == 3 || image.mode == 4) {
                            val element = image.mNativeView.element
                            if (element != null) {
                                image.mNativeView.page.dirtyElementIds.add(element.elementId)
                            }
                        }
                    }
                    event = UniImageLoadEvent(
                        UniImageLoadEventDetail(
                            width,
                            height
                        )
                    )
                } else {
                    // An errMsg that is missing or not a string becomes "unknown".
                    val errMsg = map["errMsg"] as? String ?: "unknown"
                    event = UniImageErrorEvent(
                        UniImageErrorEventDetail(
                            errMsg
                        )
                    )
                    UniLog.e("UniImageImpl", "loadImage error,url = $url,errMsg = $errMsg")
                }
            }
            // A null map produces no event for either result, only an error log.
            if (event != null) {
                image.mNativeView.element?.dispatchEvent(event)
            } else {
                UniLog.e("UniImageImpl", "event is null,url = $url,result = $result")
            }
        }
    }
}
