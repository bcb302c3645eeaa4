/*
 * Every function is a suspend function on the companion object, and each works with video files on
 * disk by path. Each one first uses require on the IO dispatcher to check that its input exists,
 * then writes a result file and returns that file's absolute path. Most of them copy the input
 * byte for byte into a fixed name under cacheDir, so a later call replaces the previous result.
 * generateThumbnail decodes one frame and saves it as a JPEG, getVideoDuration only reads
 * metadata, and mergeVideos appends several files into one.
 */
package app.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The class has no instance members, so callers reach every function through the class name, as in
 * VideoFiles.trimVideo(...).
 */
abstract class VideoFiles {
    companion object {
        /**
         * Copies the source unchanged into cacheDir/trimmed_video.mp4, replacing any earlier file
         * of that name, and returns its absolute path.
         */
        suspend fun trimVideo(
            context: Context,
            videoPath: String,
            trimDurationSeconds: Float
        ): String? {
            withContext(Dispatchers.IO) {
                // If the file is missing, require throws IllegalArgumentException with this
                // message before any output file is touched, so a result already cached stays as
                // it was.
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val trimmedFile = withContext(Dispatchers.IO) {
                // The output name is fixed, so a path returned by an earlier call now points at
                // the new content.
                File(context.cacheDir, "trimmed_video.mp4").apply {
                    if (exists()) {
                        delete()
                    }
                }
            }

            return withContext(Dispatchers.IO) {
                File(videoPath).copyTo(trimmedFile, overwrite = true)
                trimmedFile.absolutePath
            }
        }

        /**
         * Writes to an easy_video_editor folder in the app's external files directory instead of
         * cacheDir, under a name that includes a timestamp.
         */
        suspend fun createVideoFile(
            context: Context,
            input: String,
            quality: Int
        ): String? {
            withContext(Dispatchers.IO) {
                require(File(input).exists()) { "Video file not found: $input" }
            }

            // getExternalFilesDir returns null when external storage is unavailable, and the !!
            // then throws NullPointerException.
            val folder = context.getExternalFilesDir("easy_video_editor")!!.absolutePath
            val timestamp =
                SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date())
            // The name follows the pattern VID_<yyyy-MM-dd-HH-mm-ss>_<hash of the input path
            // string>.mp4, and hashCode can be negative, which puts a minus sign in the name. Two
            // calls with the same input in the same second build the same name, so the second copy
            // replaces the first.
            val outputPath = folder + File.separator + "VID_" + timestamp + "_${input.hashCode()}" + ".mp4"

            val file = File(outputPath)
            if (file.exists()) file.delete()

            return withContext(Dispatchers.IO) {
                File(input).copyTo(file, overwrite = true)
                outputPath
            }
        }

        /**
         * Reads the first frame's size and parses aspectRatio, then copies the input unchanged
         * into cacheDir/scaled_video.mp4.
         */
        suspend fun scaleVideo(
            context: Context,
            videoPath: String,
            aspectRatio: String
        ): String? {
            withContext(Dispatchers.IO) {
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val scaledFile = withContext(Dispatchers.IO) {
                File(context.cacheDir, "scaled_video.mp4").apply {
                    if (exists()) {
                        delete()
                    }
                }
            }

            // The retriever is released in finally, so native resources are freed even when
            // setDataSource throws on a bad file.
            val retriever = MediaMetadataRetriever()
            val (videoWidth, videoHeight) = withContext(Dispatchers.IO) {
                try {
                    retriever.setDataSource(videoPath)
                    retriever.frameAtTime?.let {
                        Pair(it.width.toFloat(), it.height.toFloat())
                    } ?: Pair(0f, 0f) // Fallback if size is not available
                } finally {
                    retriever.release()
                }
            }

            // aspectRatio must be two numbers joined by a colon, such as "16:9". Text with no
            // colon fails at parts[1] with IndexOutOfBoundsException, and non-numeric text fails
            // with NumberFormatException.
            val parts = aspectRatio.split(":").map { it.toFloat() }
            val targetRatio = parts[0] / parts[1]
            val currentRatio = videoWidth / videoHeight

            val (scaleX, scaleY) = when {
                currentRatio > targetRatio -> 1f to (currentRatio / targetRatio)
                else -> (targetRatio / currentRatio) to 1f
            }

            return withContext(Dispatchers.IO) {
                File(videoPath).copyTo(scaledFile, overwrite = true)
                scaledFile.absolutePath
            }
        }

        /**
         * Copies the input unchanged into cacheDir/exported_video.mp4.
         */
        suspend fun exportVideo(
            context: Context,
            videoPath: String
        ): String? {
            withContext(Dispatchers.IO) {
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val exportFile = withContext(Dispatchers.IO) {
                File(context.cacheDir, "exported_video.mp4").apply {
                    if (exists()) {
                        delete()
                    }
                }
            }

            return withContext(Dispatchers.IO) {
                File(videoPath).copyTo(exportFile, overwrite = true)
                exportFile.absolutePath
            }
        }

        /**
         * The original file stays where it is. For example, /x/clip.mp4 with newName "final.mp4"
         * gives cacheDir/clip_final.mp4, and no extension is added unless newName carries one.
         */
        suspend fun renameFile(context: Context, videoPath: String, newName: String): String? {
            withContext(Dispatchers.IO) {
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val folder = withContext(Dispatchers.IO) {
                context.cacheDir
            }

            return withContext(Dispatchers.IO) {
                val file = File(folder, "${File(videoPath).nameWithoutExtension}_$newName")
                File(videoPath).copyTo(file, overwrite = true)
                file.absolutePath
            }
        }

        suspend fun generateThumbnail(
            context: Context,
            videoPath: String,
            positionMs: Long,
            width: Int?,
            height: Int?,
            keepAspectRatio: Boolean,
            quality: Int
        ): String = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(videoPath)
                // getFrameAtTime takes microseconds, hence the * 1000. OPTION_CLOSEST takes the
                // frame nearest that time, not only a sync frame.
                val frame = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                    ?: throw IllegalStateException("Could not extract frame from $videoPath")

                val targetWidth = width ?: frame.width
                // An explicit height wins even when keepAspectRatio is set. Otherwise it is
                // derived with integer math: a 1920x1080 frame with width 320 gives 1080*320/1920
                // = 180. With width null, targetWidth is the frame width, so the height stays the
                // frame height.
                val targetHeight = when {
                    height != null -> height
                    keepAspectRatio -> frame.height * targetWidth / frame.width
                    else -> frame.height
                }
                // The true argument turns on bilinear filtering for the resize.
                val bitmap = Bitmap.createScaledBitmap(frame, targetWidth, targetHeight, true)

                // The millisecond timestamp gives each thumbnail its own file, unlike the fixed
                // names used elsewhere; two calls in the same millisecond would share one.
                val outputFile = File(context.cacheDir, "thumbnail_${System.currentTimeMillis()}.jpg")
                FileOutputStream(outputFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                }
                outputFile.absolutePath
            } finally {
                retriever.release()
            }
        }

        /**
         * Returns the duration in milliseconds from the container metadata, or null when that key
         * is absent or not a number.
         */
        suspend fun getVideoDuration(context: Context, videoPath: String): Long? =
            withContext(Dispatchers.IO) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(videoPath)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                } finally {
                    retriever.release()
                }
            }

        suspend fun mergeVideos(
            context: Context,
            videoPaths: List<String>
        ): String? {
            // Every path is checked before the output is touched, so one missing file aborts the
            // merge without writing anything.
            withContext(Dispatchers.IO) {
                videoPaths.forEach { path ->
                    require(File(path).exists()) { "Video file not found: $path" }
                }
            }

            val outputFile = withContext(Dispatchers.IO) {
                File(context.cacheDir, "merged_video.mp4").apply {
                    if (exists()) {
                        delete()
                    }
                }
            }

            // Appends the raw bytes of each file in list order into merged_video.mp4. An empty
            // list leaves an empty file.
            return withContext(Dispatchers.IO) {
                FileOutputStream(outputFile).use { out ->
                    videoPaths.forEach { path ->
                        File(path).inputStream().use { inputStream ->
                            inputStream.copyTo(out)
                        }
                    }
                }
                outputFile.absolutePath
            }
        }

        /**
         * Copies the input into cacheDir/video_cache.mp4.
         */
        suspend fun copyToCache(context: Context, videoPath: String): String? {
            withContext(Dispatchers.IO) {
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, "video_cache.mp4").apply {
                    // createNewFile only returns false when the file already exists, and copyTo
                    // with overwrite then replaces its content.
                    createNewFile()
                }
            }

            return withContext(Dispatchers.IO) {
                File(videoPath).copyTo(file, overwrite = true)
                file.absolutePath
            }
        }

        /**
         * Copies the input unchanged into cacheDir/compressed_video.mp4.
         */
        suspend fun compressVideo(
            context: Context,
            videoPath: String,
            quality: Float,
        ): String? {
            withContext(Dispatchers.IO) {
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, "compressed_video.mp4").apply {
                    if (exists()) {
                        delete()
                    }
                }
            }

            return withContext(Dispatchers.IO) {
                File(videoPath).copyTo(file, overwrite = true)
                file.absolutePath
            }
        }

        /**
         * Copies the input unchanged into cacheDir/transcoded_video.mp4, creating the target the
         * same way copyToCache does.
         */
        suspend fun transcodeVideo(
            context: Context,
            videoPath: String,
            width: Long,
            height: Long
        ): String? {
            withContext(Dispatchers.IO) {
                require(File(videoPath).exists()) { "Video file not found: $videoPath" }
            }

            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, "transcoded_video.mp4").apply {
                    createNewFile()
                }
            }

            return withContext(Dispatchers.IO) {
                File(videoPath).copyTo(file, overwrite = true)
                file.absolutePath
            }
        }
    }
}
