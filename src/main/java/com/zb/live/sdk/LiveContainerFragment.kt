/*
 * Builds the live screen and wires it into SdkRuntime. onViewCreated links the feed controller and
 * room coordinator through one LivePlayer, fills SdkRuntime's callback slots and sets viewsReady.
 * It then reads the entry URL on the IO dispatcher and loads it on the main thread, while the
 * recommend feed reloads. onPageFinished sends the session JSON to the page only while viewsReady
 * holds. onDestroyView clears viewsReady first, then empties the slots and releases the feed and
 * WebView. The image-pick methods carry SystemInfo's pending pick callback to PickImageTask.
 */
package com.zb.live.sdk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.live.LivePlayer
import app.live.coordinator.LiveRoomCoordinator
import app.system.SystemInfo
import com.zb.live.rtc.R
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedPager
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveGestureFrameLayout
import com.zb.live.web.LiveWebView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LiveLogger
import org.json.JSONObject
import page.LivePage
import runtime.EntryStyle
import sdk.runtime.SdkRuntime

/**
 * The live container: the H5 page (LiveWebView with its LiveBridge) over the native feed pager, the RTC video and the
 * gift containers. While its views live it fills the SdkRuntime slots that only a container fills.
 */
class LiveContainerFragment : Fragment() {

    /**
     * True from the end of onViewCreated's wiring until onDestroyView starts; a page finishing
     * outside that window gets no session.
     */
    var viewsReady = false
        private set
    lateinit var webView: LiveWebView
        private set
    lateinit var bridge: LiveBridge
        private set
    var h5BaseUrl = ""
    var latestRecommendLoadEvent: Pair<String, Map<String, Any>>? = null

    // The page and the entry style come from LiveContainerActivity's extras; a host's own fragment opens HOME.
    val containerPage: LivePage
        get() = LivePage.valueOf(requireArguments().getString(LiveContainerActivity.EXTRA_PAGE, LivePage.HOME.name))
    /**
     * Without the extra HEADER_ENTRIES applies; an unknown name makes valueOf throw.
     */
    private val entryStyle: EntryStyle
        get() = EntryStyle.valueOf(requireArguments().getString(LiveContainerActivity.EXTRA_ENTRY_STYLE, EntryStyle.HEADER_ENTRIES.name))

    private lateinit var feed: LiveFeedController
    private lateinit var coordinator: LiveRoomCoordinator

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.live_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity()
        webView = view.findViewById(R.id.liveWebView)!!
        val gesture = view.findViewById<LiveGestureFrameLayout>(R.id.liveGestureLayout)!!
        val pager = view.findViewById<LiveFeedPager>(R.id.liveFeedPager)!!
        // One player is shared by the feed and the coordinator.
        val player = LivePlayer()
        feed = LiveFeedController(pager, player, true)
        coordinator = LiveRoomCoordinator(feed, player)
        bridge = LiveBridge(webView)
        webView.bindBridge(bridge)
        // The page gets its session once it has loaded.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (viewsReady) InjectSessionTask(sessionJson(), this@LiveContainerFragment).run()
            }
        }
        gesture.setPagerView(pager)
        gesture.setInterceptVerticalForPager(true)
        feed.modeSupplier = ContextSupplier(coordinator)
        feed.onListChanged = RoomsLoadedCallback(feed, this)
        feed.onListAppended = RoomsAppendedCallback(feed, this)
        feed.onNativeSettle = RoomClickCallback(coordinator)
        feed.attachPager()

        SdkRuntime.tryAcquireOwner(this)
        SdkRuntime.containerHost = coordinator
        SdkRuntime.feedVisibilityCallback = FeedVisibilityCallback(feed)
        SdkRuntime.panelOpenCallback = { open ->
            webView.setPanelBlocksPassThrough(open)
            gesture.setPanelBlocksPager(open)
        }
        SdkRuntime.homeRefreshCallback = { feed.refreshRecommend() }
        SdkRuntime.pageCaptureCallback = PageCaptureCallback(view, this)
        // Back goes through the page's own history first.
        SdkRuntime.backHandler = { webView.canGoBack().also { if (it) webView.goBack() } }
        // When embedded, only this fragment is removed, allowing state loss so a request after the
        // host saved its state does not throw; otherwise the Activity captured above finishes.
        SdkRuntime.finishRequest = {
            if (requireArguments().getBoolean(ARG_EMBEDDED)) {
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            } else {
                activity.finish()
            }
        }
        SdkRuntime.attachBridgeEmitter { event, payload -> bridge.emitEvent(event, payload) }
        SdkRuntime.attachContainerView(activity, view.findViewById(R.id.liveRtcContainer)!!, view.findViewById(R.id.liveGiftContainer))
        // Set only after every slot is filled, so onPageFinished never injects into a half-wired
        // container.
        viewsReady = true

        // The entry URL is read off the main thread and the WebView is loaded on the main thread.
        // EnterLiveModuleTask runs back on IO only after that load task returns.
        SdkRuntime.ioScope.launch(Dispatchers.IO) {
            val url = SdkRuntime.packages.readyEntryUrl()
            withContext(Dispatchers.Main) { LoadEntryTask(this@LiveContainerFragment, url).run() }
            EnterLiveModuleTask().run()
        }
        // The recommend feed starts loading at once, without waiting for the entry page.
        feed.reloadRecommend(true)
    }

    override fun onResume() {
        super.onResume()
        webView.resumeWebView()
    }

    override fun onPause() {
        // The WebView pauses before the fragment does and resumes after it.
        webView.pauseWebView()
        super.onPause()
    }

    override fun onDestroyView() {
        // Cleared first so a late onPageFinished stops injecting while the slots are torn down.
        viewsReady = false
        SdkRuntime.detachActivity(requireActivity())
        SdkRuntime.releaseOwner(this)
        // detachActivity and releaseOwner clear the other slots.
        SdkRuntime.feedVisibilityCallback = null
        SdkRuntime.panelOpenCallback = null
        SdkRuntime.homeRefreshCallback = null
        feed.reset()
        // The WebView is destroyed last, after the slots that use it are cleared.
        webView.destroyWebView()
        super.onDestroyView()
    }

    /** The session the page gets as window.__LIVE_SESSION__, with the theme and the entry style it opens with. */
    private fun sessionJson(): JSONObject = SdkRuntime.auth.buildStateJson()
        .put("theme", requireArguments().getString(ARG_THEME)!!.lowercase())
        .put("entryStyle", entryStyle.name)

    /**
     * FLAG_SECURE blocks screenshots and screen recording for the whole host window, so in
     * embedded mode it covers the host's screen too.
     */
    fun updateScreenCaptureState(page: String, allowed: Boolean) {
        LiveLogger.infoTagged(TAG, "screen capture page=$page allowed=$allowed")
        val window = requireActivity().window
        if (allowed) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Copies the picked content into the cache folder; null when it cannot be read. */
    fun copyUriToCache(uri: Uri): String? {
        val context = requireContext()
        // The name carries the current millisecond to keep successive picks apart. The file is
        // created only once the stream has opened, so a null stream leaves nothing behind.
        val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}")
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }

    /** The result of SystemInfo.pickImage's request; a cancelled pick reports (null, null). */
    fun onImagePicked(uri: Uri?) {
        // With no pending pick the result is dropped.
        val callback = SdkRuntime.system.takePendingPick() ?: return
        if (uri == null) {
            callback(null, null)
            return
        }
        // Reading and copying the picked content runs on the IO dispatcher.
        SdkRuntime.ioScope.launch(Dispatchers.IO) { PickImageTask(this@LiveContainerFragment, uri, callback).run() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked; a result without data gives a null uri, which reports (null,
        // null).
        if (requestCode == SystemInfo.PICK_IMAGE_REQUEST) onImagePicked(data?.data)
    }

    companion object {
        private const val TAG = "LiveContainerFragment"
        private const val ARG_THEME = "theme"
        private const val ARG_EMBEDDED = "embedded"

        /** embedded: the host keeps its Activity, so finishing the container only removes this fragment. */
        @JvmStatic
        fun newInstance(theme: LiveTheme, embedded: Boolean): LiveContainerFragment =
            LiveContainerFragment().apply {
                // sessionJson requires ARG_THEME, which this builder sets; LiveContainerActivity
                // later adds its extras to the same bundle.
                arguments = Bundle().apply {
                    putString(ARG_THEME, theme.name)
                    putBoolean(ARG_EMBEDDED, embedded)
                }
            }
    }
}
