package media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLConnection

/**
 * Prepares a picked file for upload: a still image is scaled down to the purpose's size limit and
 * recompressed as JPEG. Anything else (or an image the copy would not make smaller) is sent as it
 * is.
 */
object MediaProcessor {

    /**
     * file is what to upload and contentType its content type. compressed marks file as a temporary copy
     * in the cache folder, which the caller deletes after the upload.
     */
    class Processed(val file: File, val compressed: Boolean, val contentType: String)

    fun process(source: File, purpose: String, cacheDir: File): Processed {
        val original = Processed(
            source,
            false,
            URLConnection.guessContentTypeFromName(source.name) ?: "application/octet-stream"
        )
        /**
         * Reads only the size and MIME type, without decoding pixels.
         */
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        // Not an image, or an animated GIF, which a still JPEG would break.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outMimeType == "image/gif") return original
        /**
         * Any purpose other than "avatar" uses the 1920 limit.
         */
        val maxSide = if (purpose == "avatar") AVATAR_MAX_SIDE else MAX_SIDE
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // Power-of-two subsampling while it stays at or above the limit; exact scaling finishes.
        var sampleSize = 1
        /**
         * For example, with longest 5000 and a limit of 1920: 2500 ≥ 1920 gives 2, then 1250 <
         * 1920 stops. The decode is about 2500 wide, then scaled by 0.768.
         */
        while (longest / (sampleSize * 2) >= maxSide) sampleSize *= 2
        val sampled = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return original
        /**
         * Capped at 1, so an image is never scaled up.
         */
        val factor = minOf(1f, maxSide.toFloat() / maxOf(sampled.width, sampled.height))
        val scaled = if (factor < 1f) {
            Bitmap.createScaledBitmap(
                sampled,
                (sampled.width * factor).toInt().coerceAtLeast(1),
                (sampled.height * factor).toInt().coerceAtLeast(1),
                true
            )
        } else {
            sampled
        }
        /**
         * createTempFile throws if the folder is missing.
         */
        cacheDir.mkdirs()
        val out = File.createTempFile("upload_", ".jpg", cacheDir)
        out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        /**
         * Recycled only when scaled is a separate bitmap, so sampled is not recycled twice.
         */
        if (scaled !== sampled) scaled.recycle()
        sampled.recycle()
        // An image already within the limit keeps its original when the copy is no smaller.
        if (longest <= maxSide && out.length() >= source.length()) {
            out.delete()
            return original
        }
        return Processed(out, true, "image/jpeg")
    }

    private const val MAX_SIDE = 1920
    private const val AVATAR_MAX_SIDE = 640
    private const val JPEG_QUALITY = 85
}
