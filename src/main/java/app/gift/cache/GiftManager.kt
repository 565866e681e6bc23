package app.gift.cache

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import logging.LiveLogger
import okhttp3.OkHttpClient
import okhttp3.Request

/** Download order for gift files: EVENT (a gift being sent now) before VISIBLE before BACKGROUND. */
enum class Priority { EVENT, VISIBLE, BACKGROUND }

/**
 * Gift effects. Gift files are downloaded into a cache folder ahead of use, and a requested gift
 * is shown in the attached gift container: its image plays `count` times, one request after
 * another, and each request reports whether it played.
 */
class GiftManager(context: Context) {

    private val cacheDir = File(context.applicationContext.cacheDir, "gifts")
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sequence = AtomicLong(0L)
    // Bumped by stopAll, so a play whose file arrives afterwards is reported as not played.
    private val playGeneration = AtomicInteger(0)
    /**
     * Holds the URLs of preloads that are queued or running; a URL leaves the set when its
     * download ends.
     */
    private val queuedPreloads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // One download at a time; the queue hands out the most urgent priority first and keeps request
    // order within a priority.
    private val downloads = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, PriorityBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }

    // Main thread only.
    private var container: ViewGroup? = null
    private val pending = ArrayDeque<PlayRequest>()
    private var playing: PlayRequest? = null

    private class PlayRequest(
        val file: File?,
        val count: Int,
        val fullScreen: Boolean,
        val onDone: (Boolean) -> Unit
    ) {
        var view: ImageView? = null
    }

    private inner class Download(
        val url: String,
        val priority: Priority,
        val onDone: ((File?) -> Unit)?
    ) : Runnable, Comparable<Download> {
        /**
         * order comes from one counter shared by all downloads. It breaks ties within a priority
         * by submission order.
         */
        private val order = sequence.incrementAndGet()

        override fun compareTo(other: Download): Int =
            compareValuesBy(this, other, { it.priority }, { it.order })

        override fun run() {
            val file = cacheFile(url)
            val result = try {
                // A cached file is used without fetching again.
                if (!file.exists()) fetch(url, file)
                file
            } catch (e: Exception) {
                LiveLogger.warn(TAG, "gift download failed url=$url: ${e.message}")
                null
            }
            // A preload has no onDone, so it only clears its mark; a failed preload can be queued
            // again.
            if (onDone == null) queuedPreloads.remove(url) else onDone.invoke(result)
        }
    }

    fun attach(container: ViewGroup) {
        this.container = container
    }

    /** Queues the downloads of files not cached yet; a URL already queued is not queued again. */
    fun preload(urls: List<String>, priority: Priority) {
        for (url in urls) {
            // add() returns false when the URL is already queued, so duplicates within one call
            // are queued once too.
            if (cacheFile(url).exists() || !queuedPreloads.add(url)) continue
            downloads.execute(Download(url, priority, null))
        }
    }

    /**
     * Plays the gift at url `count` times in the attached container (full screen or centred at its
     * own size). onDone gets false when nothing could be shown: no container, a failed download or
     * an image that does not decode, or a stopAll before the play ended.
     */
    fun requestPlay(url: String, count: Int, fullScreen: Boolean, onDone: (Boolean) -> Unit) {
        // The generation is read now and compared on the main thread once the file is ready. A
        // stopAll in between fails this request.
        val generation = playGeneration.get()
        downloads.execute(Download(url, Priority.EVENT) { file ->
            mainHandler.post {
                if (generation != playGeneration.get()) {
                    onDone(false)
                } else {
                    // A count below 1 plays once.
                    pending.add(PlayRequest(file, count.coerceAtLeast(1), fullScreen, onDone))
                    // Otherwise the request waits in pending, and playNext takes it when the
                    // current play ends.
                    if (playing == null) playNext()
                }
            }
        })
    }

    /** Ends the current play and drops the waiting ones; each reports false. */
    fun stopAll() {
        // Incremented before posting, so a download that completes from now on reports false even
        // if the cleanup has not run yet.
        playGeneration.incrementAndGet()
        mainHandler.post {
            val current = playing
            playing = null
            // Both are cleared before any callback runs, so a callback sees nothing playing or
            // waiting.
            val waiting = ArrayList(pending)
            pending.clear()
            current?.let { removeView(it) }
            current?.onDone?.invoke(false)
            waiting.forEach { it.onDone(false) }
        }
    }

    /** stopAll, and the preloads not started yet are dropped. */
    fun reset() {
        stopAll()
        // Only queued preloads are removed. Requested plays stay queued and report false through
        // the generation check. A download already running still finishes.
        downloads.queue.removeIf { (it as Download).onDone == null }
        queuedPreloads.clear()
    }

    /** stopAll, and the container is let go. */
    fun release() {
        stopAll()
        // Posted after stopAll's cleanup, and the handler runs both in that order.
        mainHandler.post { container = null }
    }

    private fun playNext() {
        val request = pending.poll() ?: return
        val parent = container
        // Null when the download failed or the file does not decode.
        val bitmap = request.file?.let { BitmapFactory.decodeFile(it.path) }
        if (parent == null || bitmap == null) {
            request.onDone(false)
            // A request that cannot be shown reports false, and the next one is tried at once.
            playNext()
            return
        }
        // Full screen fills the container; otherwise the image keeps its own size and is centred.
        val size = if (request.fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        val view = ImageView(parent.context)
        view.setImageBitmap(bitmap)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        parent.addView(view, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        request.view = view
        playing = request
        playOnce(request, 1)
    }

    // One play: the image fades and grows in. The next play starts when it ends.
    private fun playOnce(request: PlayRequest, round: Int) {
        val view = request.view ?: return
        // Each round starts again from transparent at 60% size.
        view.alpha = 0f
        view.scaleX = 0.6f
        view.scaleY = 0.6f
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(PLAY_MS).withEndAction {
            // After stopAll or a newer play this request is no longer playing; its end action does
            // nothing, so it neither repeats nor reports twice.
            if (playing !== request) return@withEndAction
            // Rounds count from 1. A count of 3 plays rounds 1, 2 and 3, about 1800 ms.
            if (round < request.count) {
                playOnce(request, round + 1)
            } else {
                playing = null
                removeView(request)
                request.onDone(true)
                playNext()
            }
        }
    }

    private fun removeView(request: PlayRequest) {
        val view = request.view ?: return
        view.animate().cancel()
        (view.parent as? ViewGroup)?.removeView(view)
        request.view = null
    }

    private fun cacheFile(url: String): File {
        // The file name is the SHA-1 of the URL as 40 lowercase hex characters, so one URL always
        // maps to one file.
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) })
    }

    // Written to a part file first, so a failed download never leaves a truncated cache file.
    private fun fetch(url: String, target: File) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // The folder is created on each fetch, since the cache folder can be cleared while the
            // app runs.
            cacheDir.mkdirs()
            val part = File(cacheDir, target.name + ".part")
            part.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            // The rename makes the complete file appear at once, so exists() in run never sees a
            // partial file. A part file left from a failed download is overwritten next time.
            if (!part.renameTo(target)) throw IOException("cache write failed")
        }
    }

    private companion object {
        const val TAG = "GiftManager"
        const val PLAY_MS = 600L
    }
}
