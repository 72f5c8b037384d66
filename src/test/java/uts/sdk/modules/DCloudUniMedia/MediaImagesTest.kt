/*
 * Tests the image calls of the _uni-media module as the script side makes them, through the bridge
 * with one options object that carries success, fail and complete callbacks. MediaTestBase
 * launches the main activity, records each callback with its argument, and lets a test act as the
 * picker: it finds the intent that the module's helper activity starts, then feeds back a result
 * whose content URIs are served from files in the cache. Images are JPEGs written from blank
 * bitmaps, with the EXIF orientation set where a test needs it, and results are checked by
 * decoding the files the module writes.
 */
package uts.sdk.modules.DCloudUniMedia

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import io.dcloud.uniappxv.launchMain
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Calls of _uni-media as the script side makes them, with what each callback got, in order. */
abstract class MediaTestBase {
    /**
     * Each call clears this first, so it holds only the callbacks of the latest call.
     */
    val calls = ArrayList<Pair<String, Any?>>()
    /**
     * Set before each test, and startedRequest reads the intents this activity started.
     */
    lateinit var activity: Activity

    @Before
    fun start() {
        activity = launchMain().get()
    }

    fun call(methodId: Int, vararg pairs: Pair<String, Any?>) {
        calls.clear()
        // Each callback stores only its first argument, tagged with its name.
        val callbacks = listOf("success", "fail", "complete").map { name -> name to UTSCallback<Any> { calls.add(name to it[0]) } }
        // The callbacks are added after the test's pairs inside the one options object, so the
        // method gets a single argument.
        UTSBridge.invoke("_uni-media", methodId, _uO(*pairs, *callbacks.toTypedArray()))
    }

    /** The first callback's argument, after checking that complete followed it with the same value. */
    inline fun <reified T> result(first: String): T {
        assertEquals(listOf(first, "complete"), calls.map { it.first })
        assertEquals(calls[0].second, calls[1].second)
        // T is reified, so a result of the wrong type fails here with a ClassCastException.
        return calls[0].second as T
    }

    /**
     * Requires fail and then complete, and returns the error code for comparison with MediaErrors.
     */
    fun failCode(): Number = result<IMediaError>("fail").errCode

    fun image(name: String, width: Int, height: Int): File = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        // A blank ARGB bitmap compressed to JPEG, so the file decodes to exactly width by height.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The picker or camera intent that the module's helper activity started, and that activity. */
    fun startedRequest(): Pair<Activity, Intent> {
        // The helper activity is built from the intent the main activity started and is set up,
        // which makes it start the real request for a result.
        val helper = Robolectric.buildActivity(MediaPickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        return helper to shadowOf(helper).nextStartedActivityForResult.intent
    }

    /** A content URI the picker returns, reading from file. */
    fun picked(name: String, file: File): Uri = Uri.parse("content://picker/media/$name").also {
        // Robolectric's resolver then returns this file's bytes when the module opens the URI.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(it, file.inputStream())
    }
}

@RunWith(RobolectricTestRunner::class)
class MediaImagesTest : MediaTestBase() {
    @Test
    fun chooseImageCropsThePickedImageAndCancelFails() {
        // A 10 by 5 crop is asked for from a 40 by 40 pick.
        call(0, "count" to 1, "sourceType" to _uA("album"), "crop" to _uO("width" to 10, "height" to 5))
        val (helper, request) = startedRequest()
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        // A single pick comes back as the intent's data.
        shadowOf(helper).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked("photo.jpg", image("photo.jpg", 40, 40))))
        val success = result<ChooseImageSuccess>("success")
        // The cropped output decodes at the crop size, and its temp file keeps the picked name.
        val cropped = BitmapFactory.decodeFile(success.tempFilePaths[0])
        assertEquals(listOf(10, 5), listOf(cropped.width, cropped.height))
        assertEquals("photo.jpg", success.tempFiles[0].name)

        call(0, "sourceType" to _uA("album"))
        val (helper2, request2) = startedRequest()
        // A cancelled result with no data ends in fail with the cancel code.
        shadowOf(helper2).receiveResult(request2, Activity.RESULT_CANCELED, null)
        assertEquals(MediaErrors.CANCEL, failCode())
    }

    @Test
    fun chooseFileCopiesAtMostCountFiles() {
        // A count of 2 asks the picker for multiple selection.
        call(1, "count" to 2, "type" to "image", "extension" to _uA("jpg"))
        val (helper, request) = startedRequest()
        assertEquals(true, request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Three picks come back in the clip data, and only the first two are copied.
        val clip = ClipData.newRawUri("", picked("a.jpg", image("a.jpg", 4, 4)))
        listOf("b.jpg", "c.jpg").forEach { clip.addItem(ClipData.Item(picked(it, image(it, 4, 4)))) }
        shadowOf(helper).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val success = result<ChooseFileSuccess>("success")
        assertEquals(listOf("a.jpg", "b.jpg"), success.tempFiles.map { it.name })
        // The copy has the same length as the source file.
        assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "a.jpg").length(), File(success.tempFilePaths[0]).length())
    }

    @Test
    fun getImageInfoReadsSizeTypeAndExifOrientation() {
        val file = image("info.jpg", 30, 20)
        // Orientation 6 is reported as right, while the size stays the stored 30 by 20, not
        // swapped.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        call(2, "src" to "file://" + file.path)
        val info = result<GetImageInfoSuccess>("success")
        assertEquals(listOf(30, 20, "right", "jpeg", file.path), listOf(info.width, info.height, info.orientation, info.type, info.path))

        // A plain path to text that doesn't decode fails as unreadable.
        call(2, "src" to File(file.parentFile, "text.jpg").apply { writeText("not an image") }.path)
        assertEquals(MediaErrors.UNREADABLE, failCode())
    }

    @Test
    fun saveImageToPhotosAlbumInsertsIntoMediaStore() {
        val file = image("save.jpg", 8, 8)
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // The first row inserted gets id 1, so the module's stream for that row writes into saved.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        call(3, "filePath" to file.path)
        assertEquals(file.path, result<SaveImageToPhotosAlbumSuccess>("success").path)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.insertStatements.single().uri)
        // The bytes are copied unchanged.
        assertEquals(file.length().toInt(), saved.size())

        call(3, "filePath" to file.path + ".missing")
        assertEquals(MediaErrors.FILE_NOT_FOUND, failCode())
    }

    @Test
    fun compressImageScalesRotatesAndReencodes() {
        val file = image("big.jpg", 40, 20)
        // compressedWidth 20 scales 40 by 20 to 20 by 10, then the 90 degree turn gives 10 by 20.
        call(4, "src" to file.path, "compressedWidth" to 20, "rotate" to 90, "quality" to 50)
        val compressed = BitmapFactory.decodeFile(result<CompressImageSuccess>("success").tempFilePath)
        assertEquals(listOf(10, 20), listOf(compressed.width, compressed.height))

        // A width of 50% and an auto height keep the ratio: 20 by 10.
        call(4, "src" to file.path, "width" to "50%", "height" to "auto")
        val half = BitmapFactory.decodeFile(result<CompressImageSuccess>("success").tempFilePath)
        assertEquals(listOf(20, 10), listOf(half.width, half.height))

        // A photo stored turned, as cameras write it (EXIF orientation 6), comes out upright.
        val turned = image("turned.jpg", 64, 48)
        ExifInterface(turned.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        call(4, "src" to turned.path)
        val upright = BitmapFactory.decodeFile(result<CompressImageSuccess>("success").tempFilePath)
        // Stored as 64 by 48, it comes out 48 by 64.
        assertEquals(listOf(48, 64), listOf(upright.width, upright.height))

        call(4, "src" to "/no/such.jpg")
        assertEquals(MediaErrors.FILE_NOT_FOUND, failCode())
    }

    @Test
    fun registerRejectsWrongArgumentCountAndUnknownId() {
        // Two options objects for a one-argument method fail with a count message, and id 9 is not
        // registered.
        val wrongCount = assertThrows(UTSError::class.java) { UTSBridge.invoke("_uni-media", 0, _uO(), _uO()) }
        assertEquals("chooseImage parameters length error, got 2 parameters", wrongCount.message)
        val unknown = assertThrows(UTSError::class.java) { UTSBridge.invoke("_uni-media", 9, _uO()) }
        assertEquals("methodId 9 not found in module _uni-media", unknown.message)
    }
}
