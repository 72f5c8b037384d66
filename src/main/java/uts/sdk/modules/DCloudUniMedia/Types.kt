package uts.sdk.modules.DCloudUniMedia

import io.dcloud.uts.UTSArray

/** The error a media function's fail callback gets: one of the codes of MediaErrors. */
interface IMediaError {
    val errCode: Number
    val errMsg: String
}

class MediaErrorImpl(override val errCode: Number) : IMediaError {
    /**
     * A code missing from MediaErrors gives "unknown error".
     */
    override val errMsg: String = MediaErrors.messages[errCode.toInt()] ?: "unknown error"
}

/** The one table of error codes used by every media function. */
object MediaErrors {
    /**
     * MediaException looks up its message in the same table, so a thrown error and the one
     * delivered to fail carry the same text.
     */
    const val CANCEL = 1101001
    const val NO_ACTIVITY = 1101002
    const val NO_APP = 1101003
    const val FILE_NOT_FOUND = 1101004
    const val UNREADABLE = 1101005
    const val WRITE_FAILED = 1101006
    val messages = mapOf(
        CANCEL to "user cancel",
        NO_ACTIVITY to "no activity to start the request from",
        NO_APP to "no app can handle the request",
        FILE_NOT_FOUND to "file not found",
        UNREADABLE to "file is not a readable image or video",
        WRITE_FAILED to "failed to write the file",
    )
}

/** A file copied into the app's cache from what the picker or the camera returned. */
class ChooseTempFile(val path: String, val size: Number, val name: String, val type: String)

/**
 * width and height give the output size in pixels and the crop's aspect ratio. quality defaults to
 * 80, and a null resize counts as true.
 */
class ChooseImageCropOptions(val width: Number, val height: Number, val quality: Number?, val resize: Boolean?)

/**
 * count defaults to 9. sizeType causes re-encoding only when it holds "compressed" without
 * "original", and a crop overrides it.
 */
class ChooseImageOptions(
    val pageOrientation: String?,
    val albumMode: String?,
    val count: Number?,
    val sizeType: UTSArray<String>?,
    val sourceType: UTSArray<String>?,
    val extension: UTSArray<String>?,
    val crop: ChooseImageCropOptions?,
    val success: ((ChooseImageSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

class ChooseImageSuccess(val tempFilePaths: UTSArray<String>, val tempFiles: UTSArray<ChooseTempFile>)

/**
 * type is "image", "video", or anything else for any file. count defaults to 100, and sourceType
 * defaults to album only.
 */
class ChooseFileOptions(
    val count: Number?,
    val type: String?,
    val extension: UTSArray<String>?,
    val sizeType: Any?,
    val sourceType: UTSArray<String>?,
    val success: ((ChooseFileSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

class ChooseFileSuccess(val tempFilePaths: UTSArray<String>, val tempFiles: UTSArray<ChooseTempFile>)

class GetImageInfoOptions(
    val src: String,
    val success: ((GetImageInfoSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

/**
 * width and height are as stored in the file. orientation is the EXIF name, or "up" when there is
 * none.
 */
class GetImageInfoSuccess(val width: Number, val height: Number, val path: String, val orientation: String, val type: String)

class SaveImageToPhotosAlbumOptions(
    val filePath: String,
    val success: ((SaveImageToPhotosAlbumSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

class SaveImageToPhotosAlbumSuccess(val path: String)

/**
 * width and height take pixels, "px" values, percentages or "auto", and take precedence over
 * compressedWidth and compressedHeight. rotate is in degrees clockwise, and quality defaults to
 * 80.
 */
class CompressImageOptions(
    val src: String,
    val quality: Number?,
    val rotate: Number?,
    val width: String?,
    val height: String?,
    val compressedHeight: Number?,
    val compressedWidth: Number?,
    val success: ((CompressImageSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

class CompressImageSuccess(val tempFilePath: String)

/**
 * maxDuration is in seconds and defaults to 60. compressed false asks for high-quality recording,
 * and camera "front" asks for the front camera.
 */
class ChooseVideoOptions(
    val pageOrientation: String?,
    val albumMode: String?,
    val sourceType: UTSArray<String>?,
    val compressed: Boolean?,
    val maxDuration: Number?,
    val camera: String?,
    val extension: UTSArray<String>?,
    val success: ((ChooseVideoSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

/** duration in seconds, size in bytes. */
class ChooseVideoSuccess(val tempFilePath: String, val duration: Number, val size: Number, val height: Number, val width: Number)

class GetVideoInfoOptions(
    val src: String,
    val success: ((GetVideoInfoSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

/** duration in seconds, size in bytes, bitrate in kbps. */
class GetVideoInfoSuccess(
    val orientation: String,
    val type: String,
    val duration: Number,
    val size: Number,
    val height: Number,
    val width: Number,
    val fps: Number?,
    val bitrate: Number?,
)

class SaveVideoToPhotosAlbumOptions(
    val filePath: String,
    val success: ((SaveVideoToPhotosAlbumSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

class SaveVideoToPhotosAlbumSuccess

/**
 * resolution scales both sides and overrides the scale that quality gives. quality is "low",
 * "medium", or anything else for high; bitrate is in kbps.
 */
class CompressVideoOptions(
    val src: String,
    val quality: String?,
    val bitrate: Number?,
    val fps: Number?,
    val resolution: Number?,
    val success: ((CompressVideoSuccess) -> Unit)?,
    val fail: ((IMediaError) -> Unit)?,
    val complete: ((Any) -> Unit)?,
)

/** size in bytes. */
class CompressVideoSuccess(val tempFilePath: String, val size: Number)
