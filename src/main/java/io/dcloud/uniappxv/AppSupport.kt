/*
 * Small per-app helpers that the runtime composes: lazily made storage, app event dispatch over
 * the callback registry, the app's files folder, rewriting of scheme-less urls into bundled
 * assets, and reflective static calls. OsThemeManager is one process-wide object keyed by app id.
 * ResourceUtils writes bitmaps to files.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * The app's key-value storage and its change listeners, both made on first use.
 */
class StorageHolder(val app: UniAppRuntime) {
    /**
     * This is a Lazy, so isInitialized tells whether storage was ever touched without creating it.
     */
    val storage = lazy { mutableMapOf<String, Any?>() }
    val storageListeners = lazy { mutableMapOf<String, MutableList<(Any?) -> Unit>>() }
}

/**
 * App event listeners (onShow, onHide, onExit, onNewIntent, onThemeChange): the registry of key
 * listeners, delivering app events.
 */
class AppEventListeners(app: UniAppRuntime) : EventCallbackRegistry(app) {
    /** Every valid listener of the event's type gets it, in the order they were added. */
    fun dispatchEvent(event: UniAppEvent) {
        val bucket = listeners.value[event.type] ?: return
        // A copy, so a listener may add or remove listeners during dispatch; one removed that way
        // is still called in this pass.
        for (listener in ArrayList(bucket)) {
            if (listener.isValid()) listener.invoke(event)
        }
    }
}

/**
 * Where an app's files live: appDir ends with a separator.
 */
class AppInfo(val application: Application, val appId: String, val config: AppConfig) {
    /**
     * For example, appId "main" gives <filesDir>/apps/main/.
     */
    val appDir = lazy { File(application.filesDir, "apps/$appId").absolutePath + File.separator }
}

/**
 * Makes a url that names a file of the app loadable: a path without a scheme is the app's own,
 * under assets/apps/<appId>/; a url with a scheme stays as it is.
 */
class UriRewriter(val app: UniAppRuntime) {
    fun rewrite(uri: Uri): Uri {
        if (uri.scheme != null) return uri
        val path = uri.path ?: throw IllegalArgumentException("no path in $uri")
        return Uri.parse("file:///android_asset/apps/${app.getAppIdStr()}/${path.removePrefix("/")}")
    }
}

/**
 * The system theme as each app saw it last, and the script's listeners of its changes, by app id.
 */
object OsThemeManager {
    val listeners = mutableMapOf<String, MutableMap<Int, (UTSJSONObject) -> Unit>>()
    val osThemes = mutableMapOf<String, Int>()

    fun setOsTheme(appId: String, theme: Int) {
        osThemes[appId] = theme
    }
}

object ReflectionHelper {
    /**
     * Calls a static method by name; null when the class or method is not there or the call
     * fails.
     */
    fun invokeStatic(className: String, methodName: String, types: Array<Class<*>>, args: Array<Any?>): Any? = try {
        // The null receiver means only static methods can be called. A wrong argument type or an
        // exception thrown by the method also ends in null.
        Class.forName(className).getMethod(methodName, *types).invoke(null, *args)
    } catch (e: Exception) {
        null
    }
}

object ResourceUtils {
    /**
     * Writes the bitmap to path, as JPEG for a .jpg or .jpeg name and PNG otherwise; the parent
     * folders are made. Throws when the file cannot be written.
     */
    fun saveBitmap(bitmap: Bitmap, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        // The check ignores case, so photo.JPG is JPEG; any other extension, or none, gives PNG.
        val jpeg = file.extension.lowercase() in setOf("jpg", "jpeg")
        FileOutputStream(file).use {
            val format = if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            // Quality 100 matters for JPEG only; PNG is lossless and ignores it.
            if (!bitmap.compress(format, 100, it)) throw java.io.IOException("cannot encode $path")
        }
    }
}
