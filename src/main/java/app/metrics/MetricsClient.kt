package app.metrics

import android.content.Context
import com.zb.live.sdk.LiveConfig
import java.util.UUID
import logging.LiveLogger

/**
 * Product metrics: who the user is (identify) and what they did (track). No collection endpoint is
 * known, so tracked events stay in memory (the latest MAX_EVENTS) and go to the log.
 */
class MetricsClient(context: Context, config: LiveConfig) {

    private val prefs = context.applicationContext.getSharedPreferences("live_metrics", Context.MODE_PRIVATE)

    @Volatile
    private var userId: String = config.hostUid
    @Volatile
    private var appId: String = config.appId

    /** Tracked events, oldest first, each with its name, props, user, app, device and time. */
    val events: MutableList<Map<String, Any?>> = ArrayList()

    /** A random id made on first use and kept in preferences, so it survives restarts. */
    @Synchronized
    fun deviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun identify(userId: String, appId: String) {
        this.userId = userId
        this.appId = appId
        LiveLogger.infoTagged(TAG, "identify userId=$userId appId=$appId")
    }

    fun track(name: String, props: Map<String, Any?>) {
        val event = mapOf(
            "name" to name,
            "props" to props,
            "userId" to userId,
            "appId" to appId,
            "deviceId" to deviceId(),
            "time" to System.currentTimeMillis()
        )
        synchronized(events) {
            events.add(event)
            if (events.size > MAX_EVENTS) events.removeAt(0)
        }
        LiveLogger.infoTagged(TAG, "track $name props=$props")
    }

    private companion object {
        const val TAG = "MetricsClient"
        const val KEY_DEVICE_ID = "device_id"
        const val MAX_EVENTS = 200
    }
}
