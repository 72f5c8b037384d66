/*
 * Event and callback types passed between the runtime and the modules. An event's type is the key
 * its listeners are stored under, as in UniNativeViewElementImpl.dispatchEvent. BitmapListener
 * receives ImageLoaderImpl's result on the main thread.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Bitmap

open class UniEvent(val type: String)

open class UniAppEvent(type: String) : UniEvent(type)

class UniAppNewIntentEvent(type: String, val data: String?, val extras: Map<String, Any?>?) : UniAppEvent(type)

class UniThemeChangeEvent(type: String, val theme: String) : UniAppEvent(type)

class UniKeyEvent(type: String, val keyCode: Int, val key: String) : UniEvent(type)

data class UniSafeAreaInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

interface BitmapListener {
    fun onSuccess(bitmap: Bitmap)
    fun onFail(message: String)
}

class ViewToTempFilePathSuccess(val tempFilePath: String)

class ViewToTempFilePathOptions(
    val success: ((ViewToTempFilePathSuccess) -> Unit)? = null,
    val complete: ((Any) -> Unit)? = null
)
