/*
 * Runs the module's image functions and the helpers that the video functions share. Each public
 * function passes its work to respond, which turns a thrown MediaException into the fail callback
 * and any other result into success, then calls complete. Picking runs from pickFiles through
 * MediaPickerActivity, which returns the result later. copyToCache then copies every returned URI
 * into the cache under uni-media, so callers only ever get plain file paths. Images are decoded
 * upright by their EXIF orientation before they are cropped, re-encoded or compressed, and every
 * output is a new temp JPEG.
 */
package uts.sdk.modules.DCloudUniMedia

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

/** Ends a media function with the code of MediaErrors that its fail callback gets. */
class MediaException(val code: Int) : Exception(MediaErrors.messages[code])

/**
 * Read from HostEngine.application on each use. It supplies the cache directory and the content
 * resolver, so only pickFiles needs an activity.
 */
private val context: Context get() = HostEngine.application
/**
 * Appended to each temp name so that two files made in the same millisecond still differ, as in
 * <millis>_0.jpg and <millis>_1.jpg.
 */
private var nextTempFile = 0

/** Runs work, then success with its result or fail with its error, then complete with either. */
internal fun <T : Any> respond(success: ((T) -> Unit)?, fail: ((IMediaError) -> Unit)?, complete: ((Any) -> Unit)?, work: () -> T) {
    // Only MediaException becomes a fail result here. Any other exception propagates to the caller
    // of respond, and no callback runs.
    val result: Any = try {
        work()
    } catch (e: MediaException) {
        MediaErrorImpl(e.code)
    }
    // The result is split by type, so work should return an IMediaError only to mean failure.
    // complete gets the same object that success or fail got.
    @Suppress("UNCHECKED_CAST")
    if (result is IMediaError) fail?.invoke(result) else success?.invoke(result as T)
    complete?.invoke(result)
}

/** The file a path or file:// URI names; a missing one fails. */
internal fun localFile(src: String): File {
    val file = File(if (src.startsWith("file://")) Uri.parse(src).path ?: src else src)
    // isFile is false for a directory as well as for a missing path, so both fail with
    // FILE_NOT_FOUND.
    if (!file.isFile) throw MediaException(MediaErrors.FILE_NOT_FOUND)
    return file
}

/** A new file in the module's directory of the app's cache. */
internal fun tempFile(extension: String): File {
    // mkdirs runs on every call so the directory exists even after the cache was cleared. It does
    // nothing when the directory is already there.
    val dir = File(context.cacheDir, "uni-media").apply { mkdirs() }
    return File(dir, "${System.currentTimeMillis()}_${nextTempFile++}.$extension")
}

/**
 * Leading dots are dropped and the case is lowered, so ".JPG" maps the same as "jpg". An unknown
 * extension gives null.
 */
internal fun mimeOfExtension(extension: String): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.trimStart('.').lowercase())

/**
 * Asks for files: the picker of mime (narrowed to the extensions' types), the capture intent where
 * sourceType asks for the camera, or a chooser offering both. What comes back is copied into the
 * cache, at most count files; done gets the files, or a MediaException for a cancel or an error.
 */
internal fun pickFiles(mime: String, extensions: List<String>?, count: Int, sourceType: List<String>?, capture: Intent?, done: (Any) -> Unit) {
    // Without a current activity, done gets a MediaException at once and nothing is started.
    val activity = UTSAndroid.getUniActivity() ?: return done(MediaException(MediaErrors.NO_ACTIVITY))
    // A null sourceType offers both sources. An empty list still gets the album picker below,
    // because camera is then null.
    val sources = sourceType ?: listOf("album", "camera")
    var output: File? = null
    // The camera is offered only when a capture intent was passed and sources allows it. output is
    // the cache file the camera app writes into.
    val camera = if (capture != null && "camera" in sources) {
        output = tempFile(if (capture.action == MediaStore.ACTION_VIDEO_CAPTURE) "mp4" else "jpg")
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".media.fileprovider", output)
        // Grant flags cover the URIs in an intent's data and clipData but not its extras, so the
        // output URI also goes into clipData to give the camera app write access.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri).apply { clipData = ClipData.newRawUri("", uri) }
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else null
    // The album picker is built whenever there is no camera intent, so every call has something to
    // show. When both exist they are combined in a chooser below.
    val album = if (camera == null || "album" in sources) {
        // For example, ["png", "jpg", "jpeg"] gives image/png and image/jpeg once distinct is
        // applied. Extensions with no known type are dropped, and if none remain the picker is
        // limited by mime alone.
        val types = extensions.orEmpty().mapNotNull { mimeOfExtension(it) }.distinct()
        // CATEGORY_OPENABLE asks for URIs that openInputStream can read, which copyToCache depends
        // on.
        Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
            .apply { if (types.isNotEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray()) }
    } else null
    // album is null only when camera is not, so the !! holds.
    val request = when {
        album == null -> camera!!
        camera == null -> album
        else -> Intent.createChooser(album, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
    }
    // The callback runs later, when MediaPickerActivity receives the result; pickFiles itself
    // returns at once.
    MediaPickerActivity.start(activity, request) { resultCode, data ->
        val clip = data?.clipData
        // A multiple selection arrives in clipData and a single one in data. Items without a URI
        // are skipped.
        val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
        done(try {
            when {
                // This is checked before the non-OK case because RESULT_NO_APP is also not
                // RESULT_OK and would otherwise read as a cancel.
                resultCode == MediaPickerActivity.RESULT_NO_APP -> throw MediaException(MediaErrors.NO_APP)
                resultCode != Activity.RESULT_OK -> throw MediaException(MediaErrors.CANCEL)
                // Returned URIs take precedence over the camera's output file. Only the first
                // count are copied, so 12 picks with count 9 copy 9.
                uris.isNotEmpty() -> uris.take(count).map { copyToCache(it) }
                // Used when no URI came back, but only if the camera wrote something. An empty
                // output file counts as a cancel.
                output != null && output.length() > 0 -> listOf(ChooseTempFile(output.path, output.length(), output.name, mimeOfExtension(output.extension) ?: mime))
                else -> throw MediaException(MediaErrors.CANCEL)
            }
        } catch (e: MediaException) {
            // The exception is passed as a value rather than thrown, because done runs outside
            // respond. Callers rethrow it inside respond.
            e
        })
    }
}

/** Copies a returned URI into the cache, named and typed by the provider where it tells. */
private fun copyToCache(uri: Uri): ChooseTempFile {
    val resolver = context.contentResolver
    // The provider's display name comes first, then the URI's last path segment, then "file". This
    // name is what the caller sees, not the cache file's name.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"
    // The type is the provider's if it gives one, else guessed from the name's extension, else
    // application/octet-stream.
    val type = resolver.getType(uri) ?: mimeOfExtension(name.substringAfterLast('.', "")) ?: "application/octet-stream"
    // The extension comes from the type, else from the name; a name with no dot gets "bin". For
    // example, type image/png gives "png" whatever the name says.
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: name.substringAfterLast('.', "bin")
    val file = tempFile(extension)
    try {
        // A null stream and a failed copy both report FILE_NOT_FOUND.
        val input = resolver.openInputStream(uri) ?: throw MediaException(MediaErrors.FILE_NOT_FOUND)
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
    } catch (e: IOException) {
        throw MediaException(MediaErrors.FILE_NOT_FOUND)
    }
    return ChooseTempFile(file.path, file.length(), name, type)
}

/** An EXIF orientation: its name in getImageInfo, and the clockwise turn, then mirror, that stands the image upright. */
private class ExifOrientation(val name: String, val degrees: Float, val mirrored: Boolean)

/**
 * Keys are EXIF orientation values, for example ROTATE_90 maps to "right" with a 90° clockwise
 * turn. NORMAL and UNDEFINED are absent, so they and any unlisted value give null.
 */
private val exifOrientations = mapOf(
    ExifInterface.ORIENTATION_FLIP_HORIZONTAL to ExifOrientation("up-mirrored", 0f, true),
    ExifInterface.ORIENTATION_ROTATE_180 to ExifOrientation("down", 180f, false),
    ExifInterface.ORIENTATION_FLIP_VERTICAL to ExifOrientation("down-mirrored", 180f, true),
    ExifInterface.ORIENTATION_TRANSPOSE to ExifOrientation("left-mirrored", 90f, true),
    ExifInterface.ORIENTATION_ROTATE_90 to ExifOrientation("right", 90f, false),
    ExifInterface.ORIENTATION_TRANSVERSE to ExifOrientation("right-mirrored", 270f, true),
    ExifInterface.ORIENTATION_ROTATE_270 to ExifOrientation("left", 270f, false),
)

/** The file's EXIF orientation; null for normal or none. */
private fun exifOrientation(file: File): ExifOrientation? =
    exifOrientations[ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)]

/** Decodes file turned (and mirrored) as its EXIF orientation says, so it stands as a viewer shows it. */
internal fun decodeImage(file: File): Bitmap {
    // decodeFile gives null for content it cannot decode, which fails as UNREADABLE.
    val bitmap = BitmapFactory.decodeFile(file.path) ?: throw MediaException(MediaErrors.UNREADABLE)
    // An upright file returns the decoded bitmap with no second copy.
    val orientation = exifOrientation(file) ?: return bitmap
    // setRotate replaces the matrix and postScale applies after it, so the turn comes first and
    // the left-to-right mirror second. TRANSPOSE, for example, turns 90° and then mirrors.
    val matrix = Matrix().apply { setRotate(orientation.degrees); if (orientation.mirrored) postScale(-1f, 1f) }
    // After a 90° or 270° turn, width and height are swapped from the file's.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Writes to a new temp file. Quality is clamped, so 150 encodes at 100 and -5 at 0.
 */
internal fun writeJpeg(bitmap: Bitmap, quality: Int): File {
    val file = tempFile("jpg")
    try {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), it) }
    } catch (e: IOException) {
        // An IOException from opening or writing the file becomes WRITE_FAILED.
        throw MediaException(MediaErrors.WRITE_FAILED)
    }
    return file
}

/** The largest centred region of the crop's aspect ratio, scaled to its size unless resize is false. */
private fun cropImage(source: ChooseTempFile, crop: ChooseImageCropOptions): ChooseTempFile {
    // The image is decoded upright, so the crop is centred on the image as it is displayed.
    val bitmap = decodeImage(File(source.path))
    // Sizes below 1 become 1, so the divisions below never divide by zero.
    val width = crop.width.toInt().coerceAtLeast(1)
    val height = crop.height.toInt().coerceAtLeast(1)
    // For a 4000x3000 image and a 100x100 crop, min(40, 30) is 30, which gives a 3000x3000 region
    // at x 500, y 0.
    val scale = minOf(bitmap.width / width.toFloat(), bitmap.height / height.toFloat())
    // Clamped to the bitmap so that rounding cannot push the region past its edges.
    val regionWidth = (width * scale).toInt().coerceIn(1, bitmap.width)
    val regionHeight = (height * scale).toInt().coerceIn(1, bitmap.height)
    var cropped = Bitmap.createBitmap(bitmap, (bitmap.width - regionWidth) / 2, (bitmap.height - regionHeight) / 2, regionWidth, regionHeight)
    // A null resize counts as true. With false the region keeps its full size, 3000x3000 in the
    // example above.
    if (crop.resize != false) cropped = Bitmap.createScaledBitmap(cropped, width, height, true)
    // Quality defaults to 80. The name stays the source's while the type becomes image/jpeg.
    val file = writeJpeg(cropped, crop.quality?.toInt() ?: 80)
    return ChooseTempFile(file.path, file.length(), source.name, "image/jpeg")
}

private fun paths(files: List<ChooseTempFile>): UTSArray<String> = utsArrayOf(*files.map { it.path }.toTypedArray())

private fun files(files: List<ChooseTempFile>): UTSArray<ChooseTempFile> = utsArrayOf(*files.toTypedArray())

/**
 * Picks images from the album or takes one with the camera, per sourceType. A crop makes each a
 * cropped JPEG; sizeType "compressed" alone re-encodes each at quality 80.
 */
fun chooseImage(options: ChooseImageOptions) {
    // True only when sizeType lists "compressed" and not "original". A null sizeType, or one that
    // lists both, keeps the originals.
    val compressed = options.sizeType?.let { "compressed" in it && "original" !in it } ?: false
    // Picks up to 9 images unless count says otherwise. The capture intent lets sourceType offer
    // the camera.
    pickFiles("image/*", options.extension, options.count?.toInt() ?: 9, options.sourceType, Intent(MediaStore.ACTION_IMAGE_CAPTURE)) { picked ->
        respond(options.success, options.fail, options.complete) {
            // A cancel or pick error is rethrown here so that respond sends it to fail.
            if (picked is MediaException) throw picked
            @Suppress("UNCHECKED_CAST")
            val chosen = (picked as List<ChooseTempFile>).map {
                when {
                    // A crop takes precedence over compression. Both write new JPEGs and leave the
                    // cache copy in place.
                    options.crop != null -> cropImage(it, options.crop)
                    compressed -> writeJpeg(decodeImage(File(it.path)), 80).let { f -> ChooseTempFile(f.path, f.length(), it.name, "image/jpeg") }
                    else -> it
                }
            }
            ChooseImageSuccess(paths(chosen), files(chosen))
        }
    }
}

/** Picks files of type "image", "video" or any other ("all"), narrowed by extension. */
fun chooseFile(options: ChooseFileOptions) {
    // "all" and any other type pick any file.
    val mime = when (options.type) {
        "image" -> "image/*"
        "video" -> "video/*"
        else -> "*/*"
    }
    // Only the image and video types can be captured.
    val capture = when (options.type) {
        "image" -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        "video" -> Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        else -> null
    }
    // sourceType defaults to album only, so the camera appears only when asked for. count defaults
    // to 100.
    pickFiles(mime, options.extension, options.count?.toInt() ?: 100, options.sourceType ?: listOf("album"), capture) { picked ->
        respond(options.success, options.fail, options.complete) {
            if (picked is MediaException) throw picked
            @Suppress("UNCHECKED_CAST")
            val chosen = picked as List<ChooseTempFile>
            ChooseFileSuccess(paths(chosen), files(chosen))
        }
    }
}

/** The image type by the file's first bytes, else by the decoder's MIME type. */
private fun imageType(file: File, bounds: BitmapFactory.Options): String? {
    // In a file shorter than 12 bytes the rest stays zero and matches no signature, so the
    // decoder's MIME type decides.
    val head = ByteArray(12).also { bytes -> file.inputStream().use { it.read(bytes) } }
    // Compares each character of text as one byte, starting at index.
    fun at(index: Int, text: String) = text.indices.all { head[index + it] == text[it].code.toByte() }
    return when {
        // JPEG data starts with the bytes FF D8.
        head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> "jpeg"
        // In PNG the letters sit at offset 1, after a first non-ASCII byte.
        at(1, "PNG") -> "png"
        at(0, "GIF8") -> "gif"
        // WebP is a RIFF container whose form type sits at offset 8.
        at(0, "RIFF") && at(8, "WEBP") -> "webp"
        at(0, "BM") -> "bmp"
        else -> bounds.outMimeType?.substringAfter('/')
    }
}

/**
 * Reports a local image's size, path, EXIF orientation and type without decoding its pixels.
 */
fun getImageInfo(options: GetImageInfoOptions) {
    respond(options.success, options.fail, options.complete) {
        val file = localFile(options.src)
        // inJustDecodeBounds fills only outWidth, outHeight and outMimeType. decodeFile then
        // returns no bitmap, so its result is ignored.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val type = imageType(file, bounds)
        // A width or height that is not positive means the decoder could not read the header.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || type == null) throw MediaException(MediaErrors.UNREADABLE)
        val orientation = exifOrientation(file)?.name ?: "up"
        // Width and height are as stored, not swapped for a 90° or 270° orientation. The path is
        // the resolved file path, not src as given.
        GetImageInfoSuccess(bounds.outWidth, bounds.outHeight, file.path, orientation, type)
    }
}

/** Inserts a copy of file into a MediaStore collection, under directory from Android 10 on. */
internal fun saveToAlbum(file: File, collection: Uri, mime: String, directory: String) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // From Android 10, RELATIVE_PATH places the item under directory, and IS_PENDING hides it
        // from other apps until it is complete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    // A refused insert fails with WRITE_FAILED before anything is written.
    val uri = resolver.insert(collection, values) ?: throw MediaException(MediaErrors.WRITE_FAILED)
    try {
        val output = resolver.openOutputStream(uri) ?: throw IOException("no output for $uri")
        output.use { o -> file.inputStream().use { it.copyTo(o) } }
    } catch (e: IOException) {
        // The unfinished row is removed so that no empty entry stays in the album.
        resolver.delete(uri, null, null)
        throw MediaException(MediaErrors.WRITE_FAILED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Clearing IS_PENDING publishes the finished item.
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    }
}

/**
 * Saves to Pictures with a type taken from the content, so a PNG named .jpg is stored as
 * image/png.
 */
fun saveImageToPhotosAlbum(options: SaveImageToPhotosAlbumOptions) {
    respond(options.success, options.fail, options.complete) {
        val file = localFile(options.filePath)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val type = imageType(file, bounds) ?: throw MediaException(MediaErrors.UNREADABLE)
        saveToAlbum(file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/$type", Environment.DIRECTORY_PICTURES)
        // Success echoes the given filePath, not the new album entry.
        SaveImageToPhotosAlbumSuccess(options.filePath)
    }
}

/** A width or height option: pixels ("120" or "120px"), a percentage of original, or "auto" (null). */
private fun dimension(value: String?, original: Int): Int? = when {
    // "auto" and null leave the size to be derived from the other side.
    value == null || value == "auto" -> null
    // "50%" of 800 gives 400, and "120px" and "120" both give 120. Text that does not parse gives
    // null, as if the option were absent.
    value.endsWith("%") -> value.dropLast(1).toFloatOrNull()?.let { (original * it / 100).roundToInt() }
    else -> value.removeSuffix("px").toFloatOrNull()?.roundToInt()
}

/** Decodes src, scales it, rotates it clockwise by rotate degrees and writes a JPEG at quality (80). */
fun compressImage(options: CompressImageOptions) {
    respond(options.success, options.fail, options.complete) {
        // The image is decoded upright, so width and height refer to the image as displayed.
        val bitmap = decodeImage(localFile(options.src))
        // A string width or height takes precedence over compressedWidth and compressedHeight.
        val width = dimension(options.width, bitmap.width) ?: options.compressedWidth?.toInt()
        val height = dimension(options.height, bitmap.height) ?: options.compressedHeight?.toInt()
        val size = when {
            width == null && height == null -> Pair(bitmap.width, bitmap.height)
            // With one side given, the other keeps the aspect ratio by integer division: 4000x3000
            // to width 800 gives height 600.
            width == null -> Pair(bitmap.width * height!! / bitmap.height, height)
            height == null -> Pair(width, bitmap.height * width / bitmap.width)
            else -> Pair(width, height)
        }
        // The image is always scaled, even to its own size. Sizes below 1 become 1.
        var result = Bitmap.createScaledBitmap(bitmap, size.first.coerceAtLeast(1), size.second.coerceAtLeast(1), true)
        val rotate = options.rotate?.toFloat() ?: 0f
        // Multiples of 360, such as 720, skip the turn. A negative angle turns counterclockwise.
        if (rotate % 360 != 0f) {
            result = Bitmap.createBitmap(result, 0, 0, result.width, result.height, Matrix().apply { postRotate(rotate) }, true)
        }
        // Quality defaults to 80 and writeJpeg clamps it.
        CompressImageSuccess(writeJpeg(result, options.quality?.toInt() ?: 80).path)
    }
}
