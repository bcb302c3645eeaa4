/*
 * Robolectric tests for VideoFiles that check where each call writes its output, what that output
 * contains, how missing inputs are rejected, how duration metadata is read and how JPEG thumbnails
 * are sized. setUp installs a main dispatcher that throws on every dispatch, so any work routed to
 * Main fails the test, and tearDown restores the real one. The helpers carry the checks: video
 * writes a marker file, assertCopy compares the output's path and text, bounds reads decoded image
 * size, and assertThrows captures exceptions from suspend calls.
 */
package app.video

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class VideoFilesTest {
    private lateinit var context: Application

    @Before
    fun setUp() {
        // The main thread is the app's UI: no call may run its file work there.
        Dispatchers.setMain(object : CoroutineDispatcher() {
            // Any coroutine resumed on Dispatchers.Main fails with this AssertionError instead of
            // running.
            override fun dispatch(context: CoroutineContext, block: Runnable) =
                throw AssertionError("work dispatched to the main thread")
        })
        context = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * The text defaults to the file name, so video("in.mp4") holds "in.mp4" and an output's text
     * shows which input it came from. Writing the same name again overwrites the earlier content.
     */
    private fun video(name: String, bytes: String = name): String =
        File(context.filesDir, name).apply { writeText(bytes) }.absolutePath

    private suspend fun assertCopy(name: String, call: suspend (String) -> String?) {
        val result = call(video("in.mp4"))
        assertEquals(File(context.cacheDir, name).absolutePath, result)
        // The output text must equal the input's text, so these calls are checked only as byte
        // copies into a fixed cache name.
        assertEquals("in.mp4", File(result!!).readText())
    }

    private fun bounds(path: String): Pair<Int, Int> {
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without building
        // pixels, and its null return is ignored.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return options.outWidth to options.outHeight
    }

    private suspend fun <T : Throwable> assertThrows(type: Class<T>, call: suspend () -> Any?): T {
        // runCatching catches every Throwable. If nothing is thrown, error is null, isInstance
        // fails, and the message reads "null thrown".
        val error = runCatching { call() }.exceptionOrNull()
        assertTrue("$error thrown", type.isInstance(error))
        return type.cast(error)!!
    }

    @Test
    fun trimVideoCopiesToTrimmedVideo() = runTest {
        assertCopy("trimmed_video.mp4") { VideoFiles.trimVideo(context, it, 1.5f) }
    }

    @Test
    fun scaleVideoCopiesToScaledVideo() = runTest {
        assertCopy("scaled_video.mp4") { VideoFiles.scaleVideo(context, it, "16:9") }
    }

    @Test
    fun exportVideoCopiesToExportedVideo() = runTest {
        assertCopy("exported_video.mp4") { VideoFiles.exportVideo(context, it) }
    }

    @Test
    fun copyToCacheCopiesToVideoCache() = runTest {
        assertCopy("video_cache.mp4") { VideoFiles.copyToCache(context, it) }
    }

    @Test
    fun compressVideoCopiesToCompressedVideo() = runTest {
        assertCopy("compressed_video.mp4") { VideoFiles.compressVideo(context, it, 0.5f) }
    }

    @Test
    fun transcodeVideoCopiesToTranscodedVideo() = runTest {
        assertCopy("transcoded_video.mp4") { VideoFiles.transcodeVideo(context, it, 640, 360) }
    }

    @Test
    fun createVideoFileWritesTimestampedFileInAppFolder() = runTest {
        val input = video("in.mp4")
        val result = File(VideoFiles.createVideoFile(context, input, 80)!!)
        assertEquals(context.getExternalFilesDir("easy_video_editor"), result.parentFile)
        // Six digit groups form the timestamp, followed by the input path's String hashCode.
        val pattern = Regex("VID_\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}_${input.hashCode()}\\.mp4")
        assertTrue(result.name, pattern.matches(result.name))
        assertEquals("in.mp4", result.readText())
    }

    @Test
    fun renameFileCopiesUnderNewNameAndKeepsSource() = runTest {
        val input = video("clip.mp4")
        val result = VideoFiles.renameFile(context, input, "a.mp4")
        // The new name is the source base name, "_", and the given name: "clip" plus "a.mp4" gives
        // "clip_a.mp4".
        assertEquals(File(context.cacheDir, "clip_a.mp4").absolutePath, result)
        assertEquals("clip.mp4", File(result!!).readText())
        assertTrue(File(input).exists())
    }

    @Test
    fun mergeVideosWritesInputsInListOrder() = runTest {
        // b is listed before a, and the inputs have different lengths, so "BBA" proves each input
        // is written whole and in list order, not name order.
        val result = VideoFiles.mergeVideos(context, listOf(video("b.mp4", "BB"), video("a.mp4", "A")))
        assertEquals(File(context.cacheDir, "merged_video.mp4").absolutePath, result)
        assertEquals("BBA", File(result!!).readText())
    }

    @Test
    fun getVideoDurationReadsDurationMetadata() = runTest {
        val input = video("in.mp4")
        // The shadow retriever returns this value for this path only.
        addMetadata(input, METADATA_KEY_DURATION, "4321")
        assertEquals(4321L, VideoFiles.getVideoDuration(context, input))
    }

    @Test
    fun generateThumbnailScalesFrameAtPositionToJpeg() = runTest {
        val input = video("in.mp4")
        // The frame is keyed at 2,000,000 µs while the call passes 2000, so the position argument
        // is read as milliseconds times 1000.
        addFrame(input, 2_000_000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        val result = VideoFiles.generateThumbnail(context, input, 2000L, 480, null, true, 90)
        assertEquals(context.cacheDir, File(result).parentFile)
        // The bytes 0xFF 0xD8 are the JPEG start-of-image marker.
        assertEquals(listOf<Byte>(-1, -40), File(result).readBytes().take(2))
        // Width 480 with a null height and true keeps the aspect ratio: 1080 × 480 / 1920 = 270.
        assertEquals(480 to 270, bounds(result))
    }

    @Test
    fun everyCallWithAMissingInputThrowsBeforeTouchingOutput() = runTest {
        val missing = File(context.filesDir, "missing.mp4").absolutePath
        // These files are prefilled with "old" so the test can show that validation happens before
        // any output is written.
        val merged = File(context.cacheDir, "merged_video.mp4").apply { writeText("old") }
        val trimmed = File(context.cacheDir, "trimmed_video.mp4").apply { writeText("old") }
        val calls = listOf<suspend () -> Any?>(
            { VideoFiles.trimVideo(context, missing, 1f) },
            { VideoFiles.createVideoFile(context, missing, 80) },
            { VideoFiles.scaleVideo(context, missing, "16:9") },
            { VideoFiles.exportVideo(context, missing) },
            { VideoFiles.renameFile(context, missing, "a.mp4") },
            { VideoFiles.mergeVideos(context, listOf(video("a.mp4"), missing)) },
            { VideoFiles.copyToCache(context, missing) },
            { VideoFiles.compressVideo(context, missing, 0.5f) },
            { VideoFiles.transcodeVideo(context, missing, 640, 360) },
        )
        calls.forEach { call ->
            val error = assertThrows(IllegalArgumentException::class.java, call)
            // The message must match exactly, with the missing path appended.
            assertEquals("Video file not found: $missing", error.message)
        }
        assertEquals("old", merged.readText())
        assertEquals("old", trimmed.readText())
    }

    @Test
    fun mergeVideosOfEmptyListGivesEmptyFile() = runTest {
        // An empty list still yields a file, with zero length, rather than null or an error.
        assertEquals(0L, File(VideoFiles.mergeVideos(context, emptyList())!!).length())
    }

    @Test
    fun secondCallOfFixedNameCallReplacesFirstResult() = runTest {
        val first = VideoFiles.exportVideo(context, video("a.mp4", "first clip"))
        val second = VideoFiles.exportVideo(context, video("b.mp4", "2nd"))
        // Both calls return the same fixed path. The longer first text "first clip" is replaced by
        // "2nd", so the output is truncated, not partly overwritten.
        assertEquals(first, second)
        assertEquals("2nd", File(second!!).readText())
    }

    @Test
    fun scaleVideoRejectsAspectRatioThatIsNotTwoNumbers() = runTest {
        val input = video("in.mp4")
        // A non-numeric ratio must fail with NumberFormatException, and a single number with no
        // second part must fail with IndexOutOfBoundsException.
        assertThrows(NumberFormatException::class.java) { VideoFiles.scaleVideo(context, input, "wide") }
        assertThrows(IndexOutOfBoundsException::class.java) { VideoFiles.scaleVideo(context, input, "16") }
    }

    @Test
    fun getVideoDurationIsNullWhenAbsentOrNotANumber() = runTest {
        val input = video("in.mp4")
        // With no duration registered the result is null. A non-numeric value also gives null
        // rather than an exception.
        assertNull(VideoFiles.getVideoDuration(context, input))
        addMetadata(input, METADATA_KEY_DURATION, "long")
        assertNull(VideoFiles.getVideoDuration(context, input))
    }

    @Test
    fun generateThumbnailSizesAndMissingFrame() = runTest {
        val input = video("in.mp4")
        addFrame(input, 0L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        // Given both width and height, the thumbnail takes them as is, ignoring the 16:9 source.
        assertEquals(480 to 100, bounds(VideoFiles.generateThumbnail(context, input, 0L, 480, 100, true, 90)))
        // With false and a null height, only the width changes and the source height 1080 stays.
        assertEquals(480 to 1080, bounds(VideoFiles.generateThumbnail(context, input, 0L, 480, null, false, 90)))
        // Position 5 maps to 5000 µs, where no frame was added, so the call must fail with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            VideoFiles.generateThumbnail(context, input, 5L, 480, null, true, 90)
        }
    }
}
