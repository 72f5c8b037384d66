/*
 * Reads video metadata, picks or records videos, saves them to the album and re-encodes them.
 * compressVideo hands the work to transcode, whose single loop feeds the source video track to a
 * decoder. Each decoded frame that meets the frame-rate limit is scaled by scaleToNv12 into an
 * encoder input buffer, and the encoder's output is written to an MP4 muxer. A second extractor
 * copies the audio track unchanged as soon as the muxer starts. Every failure reaches fail through
 * respond as a MediaException.
 */
package uts.sdk.modules.DCloudUniMedia

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Each dequeue waits at most 10 ms, so the loop keeps cycling through its stages when one has
 * nothing ready.
 */
private const val TIMEOUT_US = 10_000L

/** What MediaMetadataRetriever reads of a video; a file it cannot read fails. */
private fun readVideo(file: File): GetVideoInfoSuccess {
    val retriever = MediaMetadataRetriever()
    try {
        // setDataSource throws a RuntimeException for a file it cannot open, which the catch below
        // maps to UNREADABLE.
        retriever.setDataSource(file.path)
        fun metadata(key: Int) = retriever.extractMetadata(key)
        val width = metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
        val height = metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
        // Without both dimensions the file is not treated as a video.
        if (width == null || height == null) throw MediaException(MediaErrors.UNREADABLE)
        // Milliseconds become seconds, so 12345 gives 12.345. A missing duration gives 0.
        val seconds = (metadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0
        // The rotation is read in degrees; any other value, or none, is "up".
        val orientation = when (metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) {
            "90" -> "right"
            "180" -> "down"
            "270" -> "left"
            else -> "up"
        }
        val frames = metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toDoubleOrNull()
        // The capture frame rate comes first, else the frame count over the duration, so 300
        // frames in 10 s gives 30. It is null when neither is known or the duration is 0.
        val fps = metadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull()
            ?: frames?.takeIf { seconds > 0 }?.let { it / seconds }
        // Bits per second become kbps by integer division, so 2500000 gives 2500.
        val bitrate = metadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()?.let { it / 1000 }
        // Falls back to "video/" plus the file's extension.
        val type = metadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "video/${file.extension}"
        return GetVideoInfoSuccess(orientation, type, seconds, file.length(), height, width, fps, bitrate)
    } catch (e: RuntimeException) {
        // MediaException extends Exception rather than RuntimeException, so the one thrown above
        // passes through unchanged.
        throw MediaException(MediaErrors.UNREADABLE)
    } finally {
        retriever.release()
    }
}

/** Picks a video or records one (camera "front" or "back", maxDuration seconds, compressed records at low quality). */
fun chooseVideo(options: ChooseVideoOptions) {
    // The limit is 60 s unless maxDuration is given. EXTRA_VIDEO_QUALITY 1 is high and 0 is low,
    // so only compressed false records at high quality; null records low.
    val capture = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, options.maxDuration?.toInt() ?: 60)
        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (options.compressed == false) 1 else 0)
    // The extra is set only for "front". "back" and null leave the camera app's default.
    if (options.camera == "front") capture.putExtra("android.intent.extras.CAMERA_FACING", 1)
    // count is 1, and pickFiles delivers either a non-empty list or an exception, so index 0
    // always exists.
    pickFiles("video/*", options.extension, 1, options.sourceType, capture) { picked ->
        respond(options.success, options.fail, options.complete) {
            if (picked is MediaException) throw picked
            @Suppress("UNCHECKED_CAST")
            val file = File((picked as List<ChooseTempFile>)[0].path)
            // Reading the metadata also rejects a picked file that is not a readable video.
            val info = readVideo(file)
            ChooseVideoSuccess(file.path, info.duration, info.size, info.height, info.width)
        }
    }
}

fun getVideoInfo(options: GetVideoInfoOptions) {
    respond(options.success, options.fail, options.complete) { readVideo(localFile(options.src)) }
}

fun saveVideoToPhotosAlbum(options: SaveVideoToPhotosAlbumOptions) {
    respond(options.success, options.fail, options.complete) {
        val file = localFile(options.filePath)
        // The MIME type comes from the extension, else video/mp4, and the video is saved under
        // Movies.
        saveToAlbum(file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mimeOfExtension(file.extension) ?: "video/mp4", Environment.DIRECTORY_MOVIES)
        SaveVideoToPhotosAlbumSuccess()
    }
}

/**
 * Re-encodes src's video track as H.264 into a temp MP4 and copies its audio track as it is.
 * resolution scales both sides (else quality: low 0.5, medium 0.75, high 1), bitrate is in kbps
 * (else bits per pixel by quality), fps drops frames down to that rate.
 */
fun compressVideo(options: CompressVideoOptions) {
    respond(options.success, options.fail, options.complete) {
        val source = localFile(options.src)
        val target = tempFile("mp4")
        // resolution takes precedence over quality for the size, while quality alone sets the bits
        // per pixel.
        val scale = options.resolution?.toDouble() ?: when (options.quality) {
            "low" -> 0.5
            "medium" -> 0.75
            else -> 1.0
        }
        val bitsPerPixel = when (options.quality) {
            "low" -> 0.05
            "medium" -> 0.1
            else -> 0.2
        }
        try {
            // bitrate in kbps becomes bits per second, so 800 gives 800000.
            transcode(source, target, scale, options.bitrate?.toInt()?.let { it * 1000 }, bitsPerPixel, options.fps?.toInt())
        } catch (e: Exception) {
            // The extractor and the muxer throw IOException, the codecs IllegalStateException.
            target.delete()
            // The partial output is deleted before the error goes to fail. A MediaException keeps
            // its code.
            throw e as? MediaException ?: MediaException(MediaErrors.UNREADABLE)
        }
        CompressVideoSuccess(target.path, target.length())
    }
}

/**
 * Returns the first track whose MIME type begins with kind, else -1.
 */
private fun trackOf(extractor: MediaExtractor, kind: String): Int =
    (0 until extractor.trackCount).firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(kind) == true } ?: -1

private fun transcode(source: File, target: File, scale: Double, bitrate: Int?, bitsPerPixel: Double, fps: Int?) {
    val extractor = MediaExtractor().apply { setDataSource(source.path) }
    val videoTrack = trackOf(extractor, "video/")
    // A file without a video track fails before any codec is created.
    if (videoTrack < 0) throw MediaException(MediaErrors.UNREADABLE)
    val input = extractor.getTrackFormat(videoTrack)
    // Only the video track is selected on this extractor; audio is read through a second one.
    extractor.selectTrack(videoTrack)
    // Sizes are rounded down to even and kept at least 2, because 4:2:0 chroma covers 2x2 blocks.
    // For example, 854 at 0.75 gives 640.5, which rounds to 641 and then becomes 640.
    val width = ((input.getInteger(MediaFormat.KEY_WIDTH) * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
    val height = ((input.getInteger(MediaFormat.KEY_HEIGHT) * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
    // The output frame rate is fps, else the source's rate, else 30.
    val frameRate = fps ?: if (input.containsKey(MediaFormat.KEY_FRAME_RATE)) input.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
        // Semi-planar YUV 4:2:0 is the NV12 layout that scaleToNv12 writes.
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        // Without a bitrate, 1920x1080 at 30 fps and medium gives 1440x810, and 1440*810*30*0.1 =
        // 3499200 bps.
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate ?: (width * height * frameRate * bitsPerPixel).toInt())
        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        // Asks for a key frame every second.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }
    val decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME)!!)
    val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    val muxer = MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    // A separate extractor lets audio be read from the start while the first one feeds video.
    val audio = MediaExtractor().apply { setDataSource(source.path) }
    try {
        // The output keeps the source's rotation, so a portrait recording still plays upright.
        if (input.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(input.getInteger(MediaFormat.KEY_ROTATION))
        // No surface is given, so decoded frames come back in byte buffers that scaleToNv12 reads.
        decoder.configure(input, null, null, 0)
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        decoder.start()
        encoder.start()
        val audioTrack = trackOf(audio, "audio/")
        // Replaced when the decoder reports a format change, which supplies the stride, slice
        // height and color format.
        var decoded = decoder.outputFormat
        // With fps 15 the gap is 66666 µs, so from a 30 fps source the frame at 33333 µs is
        // dropped and the one at 66666 µs is kept. Without fps the gap is 0 and every frame
        // passes.
        val frameUs = if (fps != null) 1_000_000L / fps else 0L
        var nextFrameUs = 0L
        val info = MediaCodec.BufferInfo()
        // Holds the kept frame's info, because info is reused for encoder output below.
        val pendingInfo = MediaCodec.BufferInfo()
        // Holds one decoded buffer until the encoder takes it. While a buffer is held, no more
        // decoder output is taken.
        var pending = -1
        var inputDone = false
        var decodeDone = false
        var muxVideo = -1
        while (true) {
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    // readSampleData returns -1 at the end, so an empty buffer then carries
                    // END_OF_STREAM to the decoder. sampleTime's -1 is raised to 0.
                    val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                    inputDone = size < 0
                    decoder.queueInputBuffer(index, 0, size.coerceAtLeast(0), extractor.sampleTime.coerceAtLeast(0), if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    extractor.advance()
                }
            }
            if (pending < 0 && !decodeDone) {
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) decoded = decoder.outputFormat
                val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                // An end-of-stream buffer always passes, so the encoder learns of the end even
                // when the buffer is empty or would be dropped. Other frames need data and a time
                // at or past nextFrameUs.
                if (index >= 0 && (end || (info.size > 0 && info.presentationTimeUs >= nextFrameUs))) {
                    pending = index
                    pendingInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags)
                } else if (index >= 0) {
                    // Dropped frames go straight back to the decoder.
                    decoder.releaseOutputBuffer(index, false)
                }
            }
            if (pending >= 0) {
                val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val frame = encoder.getInputBuffer(index)!!.apply { clear() }
                    // An empty end-of-stream buffer skips scaling and is queued with 0 bytes.
                    if (pendingInfo.size > 0) {
                        scaleToNv12(decoder.getOutputBuffer(pending)!!, pendingInfo.offset, decoded, input, frame, width, height)
                        nextFrameUs = pendingInfo.presentationTimeUs + frameUs
                    }
                    // frame.position() is the number of bytes written, width*height*3/2. Only the
                    // end-of-stream flag is passed on.
                    encoder.queueInputBuffer(index, 0, frame.position(), pendingInfo.presentationTimeUs, pendingInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    decoder.releaseOutputBuffer(pending, false)
                    // Once the end has been handed to the encoder, no more decoder output is
                    // requested.
                    decodeDone = pendingInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    pending = -1
                }
            }
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            // The track is added on the encoder's format change, or on its first buffer if that
            // comes first. All tracks must be added before muxer.start, so audio is added in the
            // same step.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || (index >= 0 && muxVideo < 0)) {
                muxVideo = muxer.addTrack(encoder.outputFormat)
                if (audioTrack >= 0) {
                    audio.selectTrack(audioTrack)
                    val muxAudio = muxer.addTrack(audio.getTrackFormat(audioTrack))
                    muxer.start()
                    // All audio is written at once, right after start and before the first video
                    // sample.
                    copySamples(audio, audio.getTrackFormat(audioTrack), muxer, muxAudio)
                } else {
                    muxer.start()
                }
            }
            if (index >= 0) {
                // Codec-config buffers are left out because the track format taken from
                // encoder.outputFormat already carries them.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer.writeSampleData(muxVideo, encoder.getOutputBuffer(index)!!, info)
                }
                encoder.releaseOutputBuffer(index, false)
                // The loop ends only on the encoder's end-of-stream.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        muxer.stop()
    } finally {
        // Everything is released in every case, including when a step above throws.
        decoder.release()
        encoder.release()
        muxer.release()
        extractor.release()
        audio.release()
    }
}

/** Writes every sample of the extractor's selected track to the muxer's track as it is. */
private fun copySamples(extractor: MediaExtractor, format: MediaFormat, muxer: MediaMuxer, track: Int) {
    // The buffer is as large as the track's largest sample, else 1 MiB (1048576 bytes).
    val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
    val buffer = ByteBuffer.allocate(size)
    val info = MediaCodec.BufferInfo()
    while (true) {
        val read = extractor.readSampleData(buffer, 0)
        // A negative read means the track has ended.
        if (read < 0) return
        // Each sample keeps its time, and a sync sample is marked as a key frame.
        info.set(0, read, extractor.sampleTime, if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        muxer.writeSampleData(track, buffer, info)
        extractor.advance()
    }
}

/**
 * Scales a decoded YUV 4:2:0 frame (planar, or semi-planar otherwise, with the decoder's stride
 * and slice height) to width x height by nearest neighbour, as NV12 into frame.
 */
private fun scaleToNv12(source: ByteBuffer, offset: Int, decoded: MediaFormat, input: MediaFormat, frame: ByteBuffer, width: Int, height: Int) {
    // Values from the decoder's output format take precedence, and the source track's values are
    // the fallback.
    fun int(key: String, fallback: Int) = if (decoded.containsKey(key)) decoded.getInteger(key) else fallback
    val sourceWidth = int(MediaFormat.KEY_WIDTH, input.getInteger(MediaFormat.KEY_WIDTH))
    val sourceHeight = int(MediaFormat.KEY_HEIGHT, input.getInteger(MediaFormat.KEY_HEIGHT))
    val stride = int(MediaFormat.KEY_STRIDE, sourceWidth)
    val sliceHeight = int(MediaFormat.KEY_SLICE_HEIGHT, sourceHeight)
    // Without a reported color format, the buffer is read as semi-planar.
    val planar = int(MediaFormat.KEY_COLOR_FORMAT, 0) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
    for (y in 0 until height) {
        // Nearest neighbour: output row y reads source row y*sourceHeight/height, so 1080 rows
        // scaled to 540 read every second row. x is mapped the same way.
        val row = offset + y * sourceHeight / height * stride
        for (x in 0 until width) frame.put(source.get(row + x * sourceWidth / width))
    }
    // Chroma begins after stride*sliceHeight bytes of luma.
    val chroma = offset + stride * sliceHeight
    // The chroma planes are half size both ways, so the same ratio maps chroma rows. For 640x360
    // this writes 115200 chroma bytes after 230400 luma bytes.
    for (y in 0 until height / 2) {
        val sy = y * sourceHeight / height
        for (x in 0 until width / 2) {
            val sx = x * sourceWidth / width
            if (planar) {
                // In the planar layout, U rows are stride/2 bytes long and the V plane starts
                // stride/2*(sliceHeight/2) bytes later. One U and one V are written per pair,
                // giving NV12's interleaved UV.
                frame.put(source.get(chroma + sy * stride / 2 + sx))
                frame.put(source.get(chroma + stride / 2 * (sliceHeight / 2) + sy * stride / 2 + sx))
            } else {
                // In the semi-planar layout U and V already alternate, so the pair at sx*2 is
                // copied as it is.
                frame.put(source.get(chroma + sy * stride + sx * 2))
                frame.put(source.get(chroma + sy * stride + sx * 2 + 1))
            }
        }
    }
}
