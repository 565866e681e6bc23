/*
 * Routes named bridge actions, each with a JSON parameter object, to the SDK runtime's services
 * and reports every outcome through a callback that takes a numeric code, a message and optional
 * JSON data. dispatch checks parameters and then does one of three things: it answers on the
 * calling thread, launches work on the runtime's IO scope, or posts to the main looper, so the
 * callback's thread depends on the action. Code 0 means the call was handled, and the message
 * names the variant; other codes report rejected input or failures. Image picking and uploading
 * share pickedPaths: user_pickImage records canonical paths in it, and media_upload only sends
 * files found there, so a file must be picked before it can be uploaded. exitToFeed and resolveUid
 * are helpers that dispatch uses and that can also be called on their own.
 */
package sdk.runtime

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.gift.cache.Priority
import api.client.ApiException
import live.feed.FeedSourceContext
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import live.feed.RoomParser.INSTANCE as RoomParser
import logging.LiveLogger
import media.MediaProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * SDK 桥接 action 分发。
 */
internal class BridgeDispatcher(private val runtime: SdkRuntime) {

    // 经 user_pickImage 选出的本地文件（规范化路径），media_upload 仅上传其中的文件。
    private val pickedPaths: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet<String>())

    /**
     * Returns null when canonical resolution throws IOException. media_upload treats null as not
     * picked and answers 403, while user_pickImage simply skips registering the path. The
     * canonical form resolves ".." segments and symbolic links, so two spellings of the same file
     * compare equal.
     */
    private fun canonicalPathOrNull(path: String): String? {
        return try {
            java.io.File(path).canonicalPath
        } catch (e: java.io.IOException) {
            null
        }
    }

    companion object {
        /**
         * Allowed upload purposes. media_upload trims and lowercases the requested purpose before
         * checking it, so " Avatar " is accepted as "avatar". A missing purpose defaults to
         * "chat".
         */
        private val UPLOAD_PURPOSES = setOf("avatar", "room_cover", "chat", "file", "common")

        // 生成聊天图片预览：缩放到最长边不超过 480 后转为 JPEG data URL。
        private fun createPreview(path: String): String? {
            return try {
                // The first pass reads only the image dimensions and allocates no pixels. A file
                // that cannot be decoded leaves them non-positive, and no preview is made.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                val width = bounds.outWidth
                val height = bounds.outHeight
                if (width <= 0 || height <= 0) return null
                // Doubles the power-of-two sample size until the longest side divided by it is at
                // most 960. For a 4000x3000 image the side goes 4000, 2000, 1000, then 500 at
                // sampleSize 8, so the decoder loads about 500x375 instead of full resolution.
                var sampleSize = 1
                val maxSide = maxOf(width, height)
                while (maxSide / sampleSize > 960) {
                    sampleSize *= 2
                }
                val options = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                }
                val sampled = BitmapFactory.decodeFile(path, options) ?: return null
                val targetMax = 480f
                // Shrinks the decoded bitmap so its longest side is 480, but never enlarges it.
                // Continuing the example, 480/500 gives 0.96 and a 480x360 preview, while a
                // 300x200 image gets factor 1 and keeps its size.
                val factor = minOf(1f, targetMax / maxOf(sampled.width, sampled.height).coerceAtLeast(1))
                val scaledWidth = (sampled.width * factor).toInt().coerceAtLeast(1)
                val scaledHeight = (sampled.height * factor).toInt().coerceAtLeast(1)
                // When the size is unchanged, no copy is made. Otherwise the sampled bitmap is
                // recycled as soon as a distinct scaled copy exists, which frees its memory before
                // compression.
                val scaled = if (scaledWidth == sampled.width && scaledHeight == sampled.height) {
                    sampled
                } else {
                    val resized = Bitmap.createScaledBitmap(sampled, scaledWidth, scaledHeight, true)
                    if (resized != sampled) {
                        sampled.recycle()
                    }
                    resized
                }
                val stream = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 72, stream)
                // Only one bitmap is still alive here: the scaled copy if one was made, otherwise
                // the sampled one. Whichever it is gets recycled after the JPEG bytes are written.
                if (scaled != sampled) {
                    scaled.recycle()
                } else {
                    sampled.recycle()
                }
                "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            } catch (e: Throwable) {
                LiveLogger.w("BridgeDispatcher", "chat preview failed: ${e.message}")
                null
            }
        }
    }

    // 读取 int 参数，兼容 Long/Number/String；缺失或无法转换时返回 0。
    internal fun readIntParam(params: JSONObject, key: String): Int {
        // A missing key and a JSON null both read as 0, so callers cannot tell them apart from an
        // explicit 0.
        if (!params.has(key)) return 0
        if (params.isNull(key)) return 0
        // Int values are clamped, so -5 becomes 0. A Long outside 0..Int.MAX_VALUE becomes 0
        // rather than wrapping. Other Numbers truncate, so 7.9 gives 7. Strings must parse as
        // whole numbers: "12" gives 12, but "3.5" or "abc" give 0.
        return when (val raw = params.opt(key)) {
            is Int -> maxOf(raw, 0)
            is Long -> if (raw in 0..Int.MAX_VALUE.toLong()) raw.toInt() else 0
            is Number -> {
                val v = raw.toLong()
                if (v in 0..Int.MAX_VALUE.toLong()) v.toInt() else 0
            }
            is String -> raw.toLongOrNull()?.let { v ->
                if (v in 0..Int.MAX_VALUE.toLong()) v.toInt() else 0
            } ?: 0
            else -> 0
        }
    }

    /**
     * Each branch checks its own parameters and answers through callback. A return inside a branch
     * only ends the synchronous path; launched coroutines and posted runnables call back later
     * from their own threads. Code 0 messages vary ("success", "accepted", "already_in_room",
     * "exit_to_feed", "ok", and the im_connectExisting state), so callers should branch on the
     * code first.
     */
    internal fun dispatch(action: String, params: JSONObject, callback: (code: Int, msg: String, data: JSONObject?) -> Unit) {
        when (action) {
            "metrics_track" -> {
                // A missing name becomes an empty string. Props values are copied as raw JSON
                // values, so nested objects and arrays pass through unconverted.
                val eventName = params.optString("name")
                val props = mutableMapOf<String, Any?>()
                params.optJSONObject("props")?.let { obj ->
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        props[k] = obj.opt(k)
                    }
                }
                runtime.metricsClient.track(eventName, props)
                callback(0, "success", null)
            }
            "metrics_flush" -> {
                LiveLogger.i("BridgeDispatcher", "metrics_flush")
                callback(0, "success", null)
            }
            "user_pickImage" -> {
                // The checks run in order. A "permission_denied" error maps to 40001, and any
                // other non-blank error becomes 500 carrying the error text. Only after that is a
                // blank path treated as a cancelled pick, which still succeeds with empty fields.
                runtime.systemInfo.pickImage { path, error ->
                    when {
                        error == "permission_denied" -> {
                            callback(40001, "permission denied", null)
                        }
                        !error.isNullOrBlank() -> {
                            callback(500, error, null)
                        }
                        path.isNullOrBlank() -> {
                            // 未选择图片：返回空结果
                            callback(
                                0,
                                "success",
                                JSONObject().apply {
                                    put("path", "")
                                    put("url", "")
                                    put("preview", "")
                                },
                            )
                        }
                        else -> {
                            // Registering the path and decoding the preview both touch the file
                            // system, so they run on the IO dispatcher. The callback therefore
                            // arrives from that worker thread.
                            runtime.ioScope.launch(Dispatchers.IO) {
                                // Registration happens before the callback, so an upload started
                                // from the callback's result already finds the path allowed. A
                                // path that cannot be resolved is not registered, and a later
                                // upload of it is refused with 403.
                                canonicalPathOrNull(path)?.let { pickedPaths.add(it) }
                                val preview = createPreview(path) ?: ""
                                callback(
                                    0,
                                    "success",
                                    JSONObject().apply {
                                        put("path", path)
                                        // The local path is returned both as path and as url. The
                                        // preview is an empty string when decoding failed.
                                        put("url", path)
                                        put("preview", preview)
                                    },
                                )
                            }
                        }
                    }
                }
            }
            "auth_getSession" -> {
                runtime.ioScope.launch(Dispatchers.IO) {
                    try {
                        // Readiness is awaited before the state JSON is built. A failure in any
                        // step, including the device id lookup, ends in 500 with the exception
                        // message.
                        runtime.authService.ensureReady()
                        val out = runtime.authService.buildStateJson()
                            .put("deviceId", runtime.metricsClient.deviceId())
                        callback(0, "success", out)
                    } catch (e: Throwable) {
                        callback(500, e.message ?: "auth failed", null)
                    }
                }
            }
            "http_request" -> {
                runtime.ioScope.launch(Dispatchers.IO) {
                    try {
                        // Readiness is ensured before the path check, so a blank path still waits
                        // for auth before it returns 400.
                        runtime.authService.ensureReady()
                        val method = params.optString("method", "GET")
                        val path = params.optString("path")
                        if (path.isBlank()) {
                            callback(400, "path required", null)
                            return@launch
                        }
                        val body = runtime.authService.request(
                            method = method,
                            path = path,
                            query = params.optJSONObject("query"),
                            body = params.optJSONObject("body"),
                        )
                        // The status is read from the body's "_httpStatus" key, defaulting to 200,
                        // and then removed. The caller gets it as httpStatus beside a body without
                        // that key. The bridge code stays 0 even when httpStatus is 404, so
                        // callers must check httpStatus themselves.
                        val httpStatus = body.optInt("_httpStatus", 200)
                        body.remove("_httpStatus")
                        callback(0, "success", JSONObject().apply {
                            put("httpStatus", httpStatus)
                            put("body", body)
                        })
                    } catch (e: Throwable) {
                        callback(500, e.message ?: "http failed", null)
                    }
                }
            }
            "media_upload" -> {
                // "path" wins over "localPath". The path and purpose checks run synchronously, so
                // bad input is rejected before any background work starts.
                val localPath = params.optString("path")
                    .ifBlank { params.optString("localPath") }
                val uploadPurpose = params.optString("purpose", "chat").trim().lowercase()
                if (localPath.isBlank()) {
                    callback(400, "path required", null)
                    return
                }
                if (uploadPurpose !in UPLOAD_PURPOSES) {
                    callback(400, "unsupported upload purpose", null)
                    return
                }
                runtime.ioScope.launch(Dispatchers.IO) {
                    // Only output flagged as compressed is stored here, so the finally block
                    // deletes that file and nothing else.
                    var compressedFile: java.io.File? = null
                    try {
                        val sourceFile = java.io.File(localPath)
                        // Existence is checked before the pick check, so a missing file reports
                        // 400 even if it was never picked.
                        if (!sourceFile.exists() || !sourceFile.isFile) {
                            callback(400, "file not found", null)
                            return@launch
                        }
                        val canonicalSource = canonicalPathOrNull(localPath)
                        // Only files previously returned by user_pickImage may be uploaded. Paths
                        // are compared in canonical form, so "/x/y/../a.jpg" matches a pick of
                        // "/x/a.jpg".
                        if (canonicalSource == null || canonicalSource !in pickedPaths) {
                            callback(403, "file not allowed", null)
                            return@launch
                        }
                        val processed = MediaProcessor.process(
                            source = sourceFile,
                            purpose = uploadPurpose,
                            cacheDir = runtime.appContext.cacheDir,
                        )
                        // An uncompressed result is uploaded but left in place afterwards.
                        compressedFile = processed.file.takeIf { processed.compressed }
                        val response = runtime.authService.uploadFile(
                            file = processed.file,
                            purpose = uploadPurpose,
                            contentType = processed.contentType,
                        )
                        // A response without a path counts as a failure. The exception thrown here
                        // is not an ApiException, so it reaches the caller as 500 with "upload
                        // response missing path".
                        val remotePath = response.optString("path")
                        if (remotePath.isBlank()) {
                            throw IllegalStateException("upload response missing path")
                        }
                        callback(0, "success", response)
                    } catch (e: Throwable) {
                        LiveLogger.e("BridgeDispatcher", "media_upload failed", e)
                        // An ApiException's HTTP status becomes the bridge code only when it lies
                        // in 400..599. A 413 stays 413, while a 302 or a missing status becomes
                        // 500. Any other exception also gives 500.
                        val status = (e as? ApiException)?.httpStatus?.takeIf { it in 400..599 } ?: 500
                        callback(status, e.message ?: "upload failed", null)
                    } finally {
                        // Runs after success, early return and failure alike, removing the
                        // compressed file once the upload attempt is over.
                        compressedFile?.delete()
                    }
                }
            }
            "pay_openH5" -> {
                // "url" wins over "pay_url". Whitespace is trimmed before the blank check, so "  "
                // is rejected with 400.
                val url = params.optString("url").ifBlank { params.optString("pay_url") }
                    .trim()
                if (url.isBlank()) {
                    callback(400, "url required", null)
                    return
                }
                // The page is opened on the main thread, and the callback is invoked from that
                // thread as well. Exceptions thrown while opening are logged with the URL and
                // returned as 500.
                Handler(Looper.getMainLooper()).post {
                    try {
                        runtime.systemInfo.openPayPage(url)
                        callback(
                            0,
                            "success",
                            JSONObject().apply { put("url", url) },
                        )
                    } catch (throwable: Throwable) {
                        LiveLogger.e("BridgeDispatcher", "pay_openH5 failed url=$url", throwable)
                        callback(500, throwable.message ?: "open pay failed", null)
                    }
                }
            }
            "live_joinRoom" -> {
                // If the container reports ROOM mode, the call succeeds with "already_in_room" and
                // the current room id. It neither reads the parameters nor joins again. When there
                // is no container host, this check is skipped.
                val containerSnapshot = runtime.containerHost?.snapshot()
                if (containerSnapshot?.mode?.name == "ROOM") {
                    LiveLogger.i(
                        "BridgeDispatcher",
                        "live_joinRoom skipped — already in room ${containerSnapshot.roomId}",
                    )
                    callback(
                        0,
                        "already_in_room",
                        JSONObject().apply {
                            put("roomId", containerSnapshot.roomId)
                            put("rtcUpgradedInPlace", containerSnapshot.rtcUpgradedInPlace)
                        },
                    )
                    return
                }
                val roomId = params.optString("roomId")
                val channel = params.optString("channel")
                val token = params.optString("token")
                // uid goes through optInt and resolveUid, so a 0, negative or missing value falls
                // back to the stored user id. hostUid uses readIntParam, which gives 0 for bad
                // input.
                val rawUid = params.optInt("uid", 0)
                val uid = resolveUid(rawUid)
                val hostUid = readIntParam(params, "hostUid")
                val appId = runtime.tokenStore.agoraAppId()
                // The app id check comes before the channel/token check, so a caller without an
                // app id gets 500 even when channel and token are also missing.
                if (appId.isBlank()) {
                    callback(500, "agora appId missing — login first", null)
                    return
                }
                if (token.isBlank() || channel.isBlank()) {
                    callback(400, "channel/token required", null)
                    return
                }
                // Logs only the app id's length and whether a token is present, never their
                // values.
                LiveLogger.i(
                    "BridgeDispatcher",
                    "live_joinRoom roomId=$roomId channel=$channel rawUid=$rawUid uid=$uid appIdLen=${appId.length} tokenPresent=${token.isNotBlank()}",
                )
                // Each IM field accepts several key spellings, and the first non-blank one wins.
                // The IM channel falls back to roomId last.
                val imToken = params.optString("imToken").ifBlank { params.optString("im_token") }
                val imAppKey = params.optString("imAppKey")
                    .ifBlank { params.optString("im_app_key") }
                    .ifBlank { params.optString("appkey") }
                    .ifBlank { params.optString("app_key") }
                val imUserId = params.optString("imUserId")
                    .ifBlank { params.optString("im_user_id") }
                    .ifBlank { params.optString("userId") }
                    .ifBlank { params.optString("user_id") }
                val imChannel = params.optString("imChannel")
                    .ifBlank { params.optString("im_channel") }
                    .ifBlank { roomId }
                // runtime.joinRoom runs before the RTC join, and its ticket is handed to the IM
                // start later. The success callback below is sent right away and does not wait for
                // IM.
                val ticket = runtime.joinRoom(roomId)
                runtime.rtcEngine.joinSession(roomId, channel, token, appId, uid, hostUid)
                runtime.ioScope.launch(Dispatchers.IO) {
                    // imExpireAt falls back to token_expire_at, then to 0.
                    val imExpireAt = params.optInt("imExpireAt", params.optInt("token_expire_at", 0))
                    val imStarted = runtime.startImAfterRoomEnter(
                        ticket = ticket,
                        appKey = imAppKey,
                        uid = imUserId,
                        token = imToken,
                        expireAt = imExpireAt,
                        desiredRoomId = imChannel,
                        isStillCurrent = { runtime.rtcEngine.primaryRoomId == roomId },
                    )
                    // A false result is only logged, because the join has already been reported as
                    // successful.
                    if (!imStarted) {
                        LiveLogger.w(
                            "BridgeDispatcher",
                            "live_joinRoom IM pending credentials room=$roomId",
                        )
                    }
                }
                callback(0, "success", JSONObject().apply {
                    put("roomId", roomId)
                })
            }
            "live_leaveRoom" -> {
                // live_leaveRoom and live_exitToFeed share exitToFeed with the same defaults: keep
                // playback, and room not closed.
                val keepPlayback = params.optBoolean("keepPlayback", true)
                val roomClosed = params.optBoolean("roomClosed", false)
                exitToFeed(keepPlayback, roomClosed, callback)
            }
            "live_muteRemote" -> {
                val muted = params.optBoolean("mute", false)
                runtime.rtcEngine.requestH5Mute(muted)
                callback(0, "success", null)
            }
            "live_setVideoMasked" -> {
                val masked = params.optBoolean("masked", false)
                // The scope room id accepts roomId or room_id and may be blank. The flag is
                // forwarded unchanged.
                val scopeRoomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.rtcEngine.enableRoomRemote(masked, scopeRoomId)
                callback(0, "success", null)
            }
            "live_setTicketAudioMuted" -> {
                val muted = params.optBoolean("muted", false)
                val scopeRoomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.rtcEngine.disableRoomRemote(muted, scopeRoomId)
                callback(0, "success", null)
            }
            "live_previewStop" -> {
                // When a native feed container is present, the preview is left running, and the
                // call still returns code 0 with "ignored_native_feed".
                if (runtime.containerHost != null) {
                    callback(0, "ignored_native_feed", null)
                    return
                }
                runtime.rtcEngine.stopPreview()
                callback(0, "success", null)
            }
            "live_switchRoom" -> {
                val coordinator = runtime.containerHost
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                // A missing delta reads as 0 and is rejected. Any non-zero value, positive or
                // negative, goes unchanged to setFeedIndex and is answered with "accepted".
                val delta = params.optInt("delta", 0)
                if (delta == 0) {
                    callback(400, "delta required", null)
                    return
                }
                coordinator.setFeedIndex(delta)
                callback(0, "accepted", JSONObject().apply {
                    put("delta", delta)
                })
            }
            "live_setPanelOpen" -> {
                // 面板开合：open 与 blocking 任一为 true 即视为打开
                val isOpen = params.optBoolean("open", false) ||
                    params.optBoolean("blocking", false)
                // When no panel callback is registered, the state goes nowhere, but the caller
                // still gets success with the computed open flag.
                runtime.panelOpenCallback?.invoke(isOpen)
                callback(0, "success", JSONObject().apply {
                    put("open", isOpen)
                })
            }
            "live_setFeedVisible" -> {
                // Visibility defaults to true. It is recorded for playback metrics before the
                // visibility callback runs.
                val visible = params.optBoolean("visible", true)
                PlaybackPerfTracker.recordFeedVisibility(visible)
                runtime.feedVisibilityCallback?.invoke(visible)
                callback(0, "success", JSONObject().apply {
                    put("visible", visible)
                })
            }
            "live_feed_refresh" -> {
                runtime.homeRefreshCallback?.invoke()
                callback(0, "success", null)
            }
            "live_applyFeedPool" -> {
                val coordinator = runtime.containerHost
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                // "startRoomId" wins over "roomId". A missing or unknown feedContext falls back to
                // RECOMMEND instead of being rejected.
                val roomId = params.optString("startRoomId").ifBlank { params.optString("roomId") }
                val feedContext = FeedSourceContext.fromName(params.optString("feedContext"))
                    ?: FeedSourceContext.RECOMMEND
                val roomsArray = params.optJSONArray("rooms")
                if (roomId.isBlank() || roomsArray == null || roomsArray.length() == 0) {
                    callback(400, "startRoomId and rooms required", null)
                    return
                }
                val rooms = RoomParser.parseRooms(roomsArray)
                // A non-empty array whose entries all fail to parse gives an empty list, which is
                // reported separately as "rooms empty".
                if (rooms.isEmpty()) {
                    callback(400, "rooms empty", null)
                    return
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                LiveLogger.i(
                    "BridgeDispatcher",
                    "live_applyFeedPool context=$feedContext roomId=$roomId rooms=${rooms.size} page=$page hasMore=$hasMore",
                )
                coordinator.applyFeedPool(roomId, feedContext, rooms, page, hasMore)
                callback(0, "success", JSONObject().apply {
                    put("roomId", roomId)
                    // The response echoes the context in its wire form, which can differ from what
                    // the caller sent when the RECOMMEND fallback applied.
                    put("feedContext", feedContext.wireName())
                })
            }
            "live_exitToFeed" -> {
                val keepPlayback = params.optBoolean("keepPlayback", true)
                val roomClosed = params.optBoolean("roomClosed", false)
                exitToFeed(keepPlayback, roomClosed, callback)
            }
            "live_getContainerState" -> {
                val snapshot = runtime.containerHost?.snapshot()
                // Without a container host, the state is built here: FEED mode, an empty room id,
                // and playing taken from whether the RTC engine is joined.
                if (snapshot == null) {
                    callback(
                        0,
                        "success",
                        JSONObject().apply {
                            put("mode", "FEED")
                            put("roomId", "")
                            put("playing", runtime.rtcEngine.isJoined())
                        },
                    )
                    return
                }
                callback(
                    0,
                    "success",
                    JSONObject().apply {
                        put("mode", snapshot.mode.name)
                        put("overlay", snapshot.overlay.name)
                        put("roomId", snapshot.roomId)
                        put("playing", snapshot.playing)
                        put("rtcUpgradedInPlace", snapshot.rtcUpgradedInPlace)
                        put("switchGeneration", snapshot.switchGeneration)
                        put("capabilities", JSONObject(snapshot.capabilities.toMap()))
                        // errorMessage and session are added only when non-null, so callers must
                        // read a missing key as none.
                        snapshot.errorMessage?.let { put("errorMessage", it) }
                        snapshot.session?.let { put("session", JSONObject(it.toMap())) }
                    },
                )
            }
            "live_openUrl" -> {
                val url = params.optString("url")
                // A failed open returns code -1 with "open_url_failed". The url is not checked
                // before it is handed to openUrl.
                val opened = runtime.systemInfo.openUrl(url)
                if (opened) {
                    callback(0, "success", null)
                } else {
                    callback(-1, "open_url_failed", null)
                }
            }
            "live_setScreenCapturePage" -> {
                // The page is trimmed and roomVisible defaults to false. Success echoing both
                // values is returned even when no capture callback is set.
                val page = params.optString("page").trim()
                val roomVisible = params.optBoolean("roomVisible", false)
                runtime.pageCaptureCallback?.invoke(page, roomVisible)
                callback(0, "success", JSONObject().apply {
                    put("page", page)
                    put("roomVisible", roomVisible)
                })
            }
            "live_feedAcceptTrace" -> {
                val pfEvent = params.optString("event")
                val pfDetail = params.optString("detail", "")
                // detail defaults to an empty string. The reply message is "ok" rather than
                // "success".
                PlaybackPerfTracker.recordH5Event(pfEvent, pfDetail)
                callback(0, "ok", null)
            }
            "live_restoreRecommendFeed" -> {
                val coordinator = runtime.containerHost
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                coordinator.restoreRecommendFeed()
                callback(0, "success", null)
            }
            "live_seamlessEnter" -> {
                val coordinator = runtime.containerHost
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                val roomId = params.optString("roomId")
                val feedContext = FeedSourceContext.fromName(params.optString("feedContext"))
                val roomsArray = params.optJSONArray("rooms")
                // Rooms are parsed only when both the array and a recognised feedContext are
                // present. Otherwise null is passed in place of a room list.
                val rooms = if (roomsArray != null && feedContext != null) {
                    RoomParser.parseRooms(roomsArray)
                } else {
                    null
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                // A blank roomId is traced as "current_feed" and enters the room currently shown
                // in the feed. In that case the rooms, page and hasMore sent with the call are
                // ignored.
                PlaybackPerfTracker.recordEnterRoom("seamless", roomId.ifBlank { "current_feed" })
                LiveLogger.i(
                    "BridgeDispatcher",
                    "live_seamlessEnter roomId=$roomId feedContext=$feedContext rooms=${rooms?.size} page=$page hasMore=$hasMore",
                )
                if (roomId.isBlank()) {
                    coordinator.enterCurrentFeedRoom()
                } else {
                    coordinator.enterRoomFromPool(roomId, feedContext, rooms, page, hasMore)
                }
                callback(0, "accepted", JSONObject().apply {
                    put("roomId", roomId)
                })
            }
            "app_close" -> {
                // The host activity is finished before the callback runs.
                runtime.finishHostActivity()
                callback(0, "success", null)
            }
            "system_copyText" -> {
                val text = params.optString("text")
                if (text.isBlank()) {
                    callback(400, "text required", null)
                    return
                }
                // Text must be non-blank and at most 4096 characters. The label defaults to "text"
                // and is cut to its first 64 characters.
                if (text.length > 4096) {
                    callback(400, "text too long", null)
                    return
                }
                val label = params.optString("label", "text").take(64)
                val copied = runtime.systemInfo.copyText(text, label)
                if (copied) {
                    callback(0, "success", null)
                } else {
                    callback(500, "copy failed", null)
                }
            }
            "gift_preload" -> {
                // Entries are trimmed and blank ones dropped, so ["a", " ", " b "] preloads ["a",
                // "b"] and reports count 2. With no urls array, an empty list is still passed to
                // preload.
                val urls = ArrayList<String>()
                val urlsArr = params.optJSONArray("urls")
                if (urlsArr != null) {
                    for (i in 0 until urlsArr.length()) {
                        val u = urlsArr.optString(i, "").trim()
                        if (u.isNotEmpty()) urls.add(u)
                    }
                }
                // Priority matching ignores case. A missing or unknown value means BACKGROUND.
                val priority = when (params.optString("priority").lowercase()) {
                    "event" -> Priority.EVENT
                    "visible" -> Priority.VISIBLE
                    else -> Priority.BACKGROUND
                }
                runtime.giftManager.preload(urls, priority)
                callback(0, "success", JSONObject().apply { put("count", urls.size) })
            }
            "gift_play" -> {
                val url = params.optString("url")
                // Count is raised to at least 1, so 0 or -3 plays once. "full_screen" takes
                // precedence over "fullScreen" whenever it is present, and both default to true.
                val count = params.optInt("count", 1).coerceAtLeast(1)
                val fullScreen = if (params.has("full_screen")) {
                    params.optBoolean("full_screen", true)
                } else {
                    params.optBoolean("fullScreen", true)
                }
                // The callback waits for the gift manager's result and reports played together
                // with the adjusted count.
                runtime.giftManager.requestPlay(url, count, fullScreen) { played: Boolean ->
                    callback(0, "success", JSONObject().apply {
                        put("played", played)
                        put("count", count)
                    })
                }
            }
            "gift_stop" -> {
                runtime.giftManager.stopAll()
                callback(0, "success", null)
            }
            "im_connectExisting" -> {
                runtime.ioScope.launch(Dispatchers.IO) {
                    // A thrown exception becomes a null result. That yields connected false,
                    // exists as JSON null, started false, accountState "unavailable" and roomState
                    // "none".
                    val result = try {
                        runtime.ensureImConnectedIfExisting()
                    } catch (e: Throwable) {
                        LiveLogger.w("BridgeDispatcher", "im_connectExisting failed", e)
                        null
                    }
                    val connected = result?.isConnected == true
                    val data = JSONObject().apply {
                        put("connected", connected)
                        put("exists", result?.exists ?: JSONObject.NULL)
                        put("started", result?.started == true)
                        put("accountState", result?.state?.account ?: "unavailable")
                        put("roomState", result?.state?.room ?: "none")
                    }
                    // The bridge code here is always 0, and the message carries the outcome.
                    // connected takes precedence over started.
                    val code = when {
                        connected -> "connected"
                        result?.started == true -> "started"
                        else -> "unavailable"
                    }
                    callback(0, code, data)
                }
            }
            else -> {
                // Unknown actions are logged and answered with 404, with the action name in the
                // message.
                LiveLogger.w("BridgeDispatcher", "unknown action: $action")
                callback(404, "unknown action: $action", null)
            }
        }
    }

    /**
     * With a container host, leaving is delegated to the host with both flags and answered with
     * "exit_to_feed". Without one, keepPlayback and roomClosed are unused, and the room is torn
     * down directly through the runtime.
     */
    internal fun exitToFeed(
        keepPlayback: Boolean,
        roomClosed: Boolean,
        callback: (Int, String, JSONObject?) -> Unit,
    ) {
        val coordinator = runtime.containerHost
        if (coordinator != null) {
            coordinator.exitToFeed(keepPlayback = keepPlayback, roomClosed = roomClosed)
            callback(0, "exit_to_feed", null)
            return
        }
        // The primary room id is read before the session stops, and that room's state is cleared
        // (an empty id when there is none). The RTC session then stops while keeping the engine,
        // and finally all gift playback stops.
        val leavingRoomId = runtime.rtcEngine.getPrimaryRoomId()
        runtime.clearRoomState(leavingRoomId.orEmpty())
        runtime.rtcEngine.stopSessionPreservingEngine()
        runtime.giftManager.stopAll()
        callback(0, "success", null)
    }

    /**
     * uid 未传或非正数时，回退为本地存储的用户 id（无法解析则为 0）。
     */
    internal fun resolveUid(uid: Int): Int {
        if (uid > 0) return uid
        // A stored id of "123" gives 123. A non-numeric id, an id beyond Int range such as
        // "9999999999", or no stored id all give 0.
        return runtime.tokenStore.userId()?.toIntOrNull() ?: 0
    }

}
