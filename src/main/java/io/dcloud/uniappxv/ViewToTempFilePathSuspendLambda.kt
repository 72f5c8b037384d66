/*
 * Writes the bitmap to filePath with ResourceUtils.saveBitmap, then passes that path to the
 * success callback and then the complete callback, skipping either one if it is null.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap

import io.dcloud.uniappxv.runtime.ViewToTempFilePathOptions
import io.dcloud.uniappxv.runtime.ViewToTempFilePathSuccess

suspend fun viewToTempFilePathSuspendLambda(
    bitmap: Bitmap,
    filePath: String,
    options: ViewToTempFilePathOptions
) {
    ResourceUtils.saveBitmap(bitmap, filePath)

    val result = ViewToTempFilePathSuccess(filePath)
    options.success?.invoke(result)
    options.complete?.invoke(result)
}
