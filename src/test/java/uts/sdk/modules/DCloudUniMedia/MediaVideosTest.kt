/*
 * Tests the video calls of _uni-media with Robolectric fakes in place of real media: the metadata
 * the retriever returns is registered per file path, the extractor is given tracks with raw bytes,
 * and codecs that copy input to output stand in for decoding and encoding. HintedMuxer adds one
 * capture to Robolectric's muxer so that the rotation written to the output can be checked. Each
 * test calls the module through MediaTestBase and reads either the success object or the fail
 * code.
 */
package uts.sdk.modules.DCloudUniMedia

import android.app.Activity
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.provider.MediaStore
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

/** Robolectric's muxer, also keeping the orientation hint that it is given. */
@Implements(MediaMuxer::class)
class HintedMuxer : ShadowMediaMuxer() {
    companion object {
        /**
         * Static, so the test can read it after the module has made and released its own muxer,
         * and it keeps the last value set.
         */
        var hint: Int? = null

        /**
         * Stands in for the native call that MediaMuxer makes for setOrientationHint.
         */
        @JvmStatic
        @Implementation
        fun nativeSetOrientationHint(nativeObject: Long, degrees: Int) {
            hint = degrees
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HintedMuxer::class])
class MediaVideosTest : MediaTestBase() {
    /**
     * A fake video in the app cache.
     */
    private fun video(name: String, width: Int, height: Int): File = video(File(RuntimeEnvironment.getApplication().cacheDir, name), width, height)

    private fun video(file: File, width: Int, height: Int): File = file.apply {
        // 64 zero bytes, so the size reported is 64.
        writeBytes(ByteArray(64))
        // The retriever reports this metadata for the path whatever the bytes are: 2500 ms, 75
        // frames, a rotation of 90 and a bitrate of 800000.
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$width",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$height",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "2500",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to "75",
            MediaMetadataRetriever.METADATA_KEY_BITRATE to "800000",
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4",
        ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value) }
    }

    @Test
    fun chooseVideoRecordsWithTheCameraIntoTheCache() {
        // Camera source with a 10 s limit and the front camera.
        call(5, "sourceType" to _uA("camera"), "maxDuration" to 10, "camera" to "front")
        val (helper, request) = startedRequest()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.action)
        // maxDuration is passed on as the capture duration limit.
        assertEquals(10, request.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        // The camera writes the file that the FileProvider URI it was given names.
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("io.dcloud.uniappxv.media.fileprovider", output.authority)
        // The test plays the camera: it writes the video to the file the URI names, in the cache's
        // uni-media folder.
        val recorded = video(File(RuntimeEnvironment.getApplication().cacheDir, "uni-media/" + output.lastPathSegment), 320, 240)
        // The capture result carries no data, so the module reads the file it asked the camera
        // for.
        shadowOf(helper).receiveResult(request, Activity.RESULT_OK, null)
        val success = result<ChooseVideoSuccess>("success")
        // 2500 ms gives 2.5 s and the size is the 64 bytes written, while width and height stay as
        // stored, not turned by the rotation.
        assertEquals(listOf(recorded.path, 2.5, 64L, 240, 320), listOf(success.tempFilePath, success.duration, success.size, success.height, success.width))
    }

    @Test
    fun getVideoInfoReadsTheRetrieversMetadata() {
        val file = video("info.mp4", 640, 480)
        call(6, "src" to file.path)
        val info = result<GetVideoInfoSuccess>("success")
        // fps is 75 frames over 2.5 s = 30, and 800000 is reported as a bitrate of 800.
        assertEquals(listOf("right", "video/mp4", 2.5, 64L, 480, 640, 30.0, 800L),
            listOf(info.orientation, info.type, info.duration, info.size, info.height, info.width, info.fps, info.bitrate))

        // No metadata is registered for this file, so it fails as unreadable.
        call(6, "src" to File(file.parentFile, "plain.mp4").apply { writeText("no video") }.path)
        assertEquals(MediaErrors.UNREADABLE, failCode())
    }

    @Test
    fun saveVideoToPhotosAlbumInsertsIntoMediaStore() {
        val file = video("save.mp4", 8, 8)
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // The insert gets id 1, and this stream only receives the copied bytes.
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), ByteArrayOutputStream())
        call(7, "filePath" to file.path)
        result<SaveVideoToPhotosAlbumSuccess>("success")
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // The display name is the source file's name.
        assertEquals("save.mp4", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        call(7, "filePath" to file.path + ".missing")
        assertEquals(MediaErrors.FILE_NOT_FOUND, failCode())
    }

    @Test
    fun compressVideoScalesFramesAndCopiesAudio() {
        // 8 placeholder bytes, since the extractor fakes supply the tracks.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "big.mp4").apply { writeBytes(ByteArray(8)) }
        val source = DataSource.toDataSource(file.path)
        // Two 4x4 NV12 frames of bytes 0..47, which the fake codecs pass through unchanged.
        // The track is a portrait recording: turned by 90 degrees.
        val track = MediaFormat.createVideoFormat("video/avc", 4, 4).apply { setInteger(MediaFormat.KEY_ROTATION, 90) }
        ShadowMediaExtractor.addTrack(source, track, ByteArray(48) { it.toByte() })
        // The audio track's 4 bytes, which reach the output as they are.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4)
        }, "abcd".toByteArray())
        // Both codecs copy input to output, so the output bytes show which source pixels the
        // scaling kept.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(24, 24) { input, output -> output.put(input) })
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(6, 6) { input, output -> output.put(input) })
        // Quality low scales the 4 by 4 frames down to 2 by 2, at 6 NV12 bytes each.
        call(8, "src" to file.path, "quality" to "low")
        val success = result<CompressVideoSuccess>("success")
        // Each 2 by 2 frame keeps Y at rows 0 and 2, columns 0 and 2 (0, 2, 8, 10) and the first
        // UV pair after the 16 Y bytes (16, 17), and the second frame is the same positions 24
        // bytes on.
        val frames = listOf(0, 2, 8, 10, 16, 17, 24, 26, 32, 34, 40, 41).map { it.toByte() }
        // The audio sample comes first in the file, then the frames.
        assertEquals("abcd".toByteArray().toList() + frames, File(success.tempFilePath).readBytes().toList())
        // 4 audio bytes plus 12 frame bytes.
        assertEquals(16L, success.size)
        // The track's rotation of 90 is passed on as the muxer's orientation hint.
        assertEquals(90, HintedMuxer.hint)

        // Text with no tracks or metadata fails as unreadable.
        call(8, "src" to File(file.parentFile, "plain.mp4").apply { writeText("no video") }.path)
        assertEquals(MediaErrors.UNREADABLE, failCode())
    }
}
