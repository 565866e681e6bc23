/*
 * Keeps downloaded cover bitmaps in one process-wide memory cache keyed by URL, so the same
 * picture is fetched at most once while it stays cached. Callers read with getCached, fetch with
 * the blocking loadBitmap, or warm many URLs at once with prefetch. A per-URL lock makes
 * concurrent loads of one URL share a single download. A shared two-permit semaphore limits
 * prefetch to two downloads at a time.
 */
package live.feed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import logging.LiveLogger

internal object CoverImageCache {
    /**
     * The budget is in KiB: a sixteenth of the maximum heap, but never below 12. For example, a
     * 256 MiB heap gives 262144 / 16 = 16384 KiB.
     */
    private val memoryCache =
        object : LruCache<String, Bitmap>(
            maxOf(12, (Runtime.getRuntime().maxMemory() / 1024 / 16).toInt()),
        ) {
            // Reports each entry in KiB so it matches the budget unit.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount / 1024
            }
        }

    private val locks = ConcurrentHashMap<String, Any>()

    private val limiter = Semaphore(permits = 2)

    fun getCached(url: String): Bitmap? {
        if (url.isBlank()) return null
        return memoryCache.get(url)
    }

    /**
     * Blocks the calling thread while downloading. It checks the cache, takes the URL's lock, and
     * checks again, so a thread that waited on the lock reuses the bitmap stored by the first one.
     * Any exception is logged and yields null. A null decode is not cached, so a later call tries
     * again.
     */
    fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        getCached(url)?.let { return it }
        val lock = locks.getOrPut(url) { Any() }
        synchronized(lock) {
            getCached(url)?.let { return it }
            val bitmap =
                runCatching {
                    val connection = URL(url).openConnection()
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.useCaches = true
                    try {
                        connection.getInputStream().use { input -> BitmapFactory.decodeStream(input) }
                    } finally {
                        (connection as? HttpURLConnection)?.disconnect()
                    }
                }.onFailure {
                    LiveLogger.warn("CoverCache", "decode failed url=$url msg=${it.message}")
                }.getOrNull()
            bitmap?.let { putCached(url, it) }
            // Drops the lock object once the load ends, so the map does not keep one entry per
            // URL.
            locks.remove(url)
            return bitmap
        }
    }

    fun putCached(url: String, bitmap: Bitmap) {
        if (url.isBlank()) return
        memoryCache.put(url, bitmap)
    }

    /**
     * Returns one result per distinct, non-blank URL not already cached, in first-seen order. It
     * does not return one result per input. For example, ["a", "", "a", "b"] with "b" cached gives
     * a list of one element.
     */
    suspend fun prefetch(urls: List<String>): List<Bitmap?> {
        return coroutineScope {
            urls
                .asSequence()
                .filter { !it.isBlank() && getCached(it) == null }
                .distinct()
                .map { url ->
                    async(Dispatchers.IO) {
                        limiter.withPermit {
                            // Checks for cancellation after the permit arrives and before the
                            // blocking download starts.
                            currentCoroutineContext().ensureActive()
                            loadBitmap(url)
                        }
                    }
                }
                .toList()
                .awaitAll()
        }
    }
}
