/*
 * Chooses the API base URL and the resource base URL the client talks to, and keeps both in
 * ClientConfigStore so they outlive the process. ensureResolved runs under a mutex and either pins
 * the seed URL, when dynamic routing is off, or calls refresh. refresh fetches a domain list from
 * a set of bootstrap hosts, saves it, takes the first resource domain, then probes API candidates
 * in order until one answers. invalidate bumps a generation counter, and that forces the next
 * ensureResolved to resolve again.
 */
package app.domain

import android.content.Context

import api.client.ApiClient

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import logging.LiveLogger

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * beforeRequest runs before every domain fetch and every probe. onBaseChanged fires only when the
 * resource base changes, never for the API base.
 */
class DomainRouter(
    context: Context,
    private val seedBaseUrl: String,
    private val dynamicEnabled: Boolean,
    private val beforeRequest: (() -> Unit)? = null,
    private val onBaseChanged: ((String) -> Unit)? = null,
) {
    private val prefs = ClientConfigStore(context.applicationContext)
    private val mutex = Mutex()
    /**
     * callTimeout caps each probe at 8 seconds, so an unreachable candidate delays the sequential
     * probe loop by at most that much.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    /**
     * Starts from the persisted active URL, or else the seed, so the getters return something
     * before ensureResolved has run.
     */
    @Volatile
    private var apiBase: String = prefs.getActiveBaseUrl()
        ?.let { ClientDomainItem.normalizeBaseUrl(it) }
        ?: ClientDomainItem.normalizeBaseUrl(seedBaseUrl)
    /**
     * Fallback order is the persisted resource URL, then the first resource domain of the cached
     * response, then the fixed default host.
     */
    @Volatile
    private var resourceBase: String = prefs.getActiveResourceBaseUrl()
        ?.let { ClientDomainItem.normalizeBaseUrl(it) }
        ?.takeIf { !it.isBlank() }
        ?: (prefs.loadCachedResponse()?.resourceDomains?.firstOrNull()?.baseUrl)
        ?: "https://res.example"
    /**
     * invalidate increments this; ensureResolved compares its value before and after resolving to
     * detect an invalidation that happened mid-run.
     */
    private val generation = AtomicLong(0)
    @Volatile
    private var resolved = false

    fun getApiBase(): String? =
        apiBase.trimEnd('/')

    fun currentApiBase(): String = getApiBase() ?: ""

    fun getResourceBase(): String? =
        resourceBase.trimEnd('/')

    /**
     * Concurrent callers queue on the mutex, and the ones that arrive later see resolved and
     * return at once.
     */
    suspend fun ensureResolved() {
        // Resolution is repeated when invalidate() ran while it was in progress.
        while (!resolved) {
            mutex.withLock {
                if (resolved) {
                    // This return leaves ensureResolved itself, because withLock is inline.
                    return
                }

                val startGeneration = generation.get()
                if (!dynamicEnabled) {
                    setApiBase(seedBaseUrl)
                    LiveLogger.infoTagged("DomainRouter", "dynamic domain disabled, use seed=$apiBase")
                } else {
                    refresh()
                }

                val endGeneration = generation.get()
                // For example, if the run started at generation 3 and invalidate raised it to 4,
                // resolved stays false and the loop resolves again.
                if (startGeneration == endGeneration) {
                    resolved = true
                }
            }
        }
    }

    /**
     * Does blocking HTTP on the calling thread and takes no lock itself; only ensureResolved
     * serializes it.
     */
    fun refresh() {
        val seed = ClientDomainItem.normalizeBaseUrl(seedBaseUrl)
        val cached = prefs.loadCachedResponse()
        // The insertion-ordered set tries the seed first, then the persisted active URL, then the
        // cached API domains, and skips exact duplicates.
        val bootstrapCandidates = LinkedHashSet<String>()
        bootstrapCandidates += seed
        prefs.getActiveBaseUrl()?.let { bootstrapCandidates += ClientDomainItem.normalizeBaseUrl(it) }
        cached?.apiDomains?.forEach { bootstrapCandidates += it.baseUrl }

        var fetched: ClientDomainsResponse? = null
        // The first host that returns a parseable response wins, and that response replaces the
        // cache.
        for (base in bootstrapCandidates) {
            val result = fetchDomains(base)
            if (result != null) {
                fetched = result
                prefs.saveResponse(result)
                LiveLogger.infoTagged(
                    "DomainRouter",
                    "domains fetched from=$base revision=${result.revision} count=${result.domains.size}",
                )
                break
            }
        }

        if (fetched == null) {
            LiveLogger.error("DomainRouter", "domains fetch failed on all candidates, use cache/seed")
        }

        val candidates = ArrayList<ClientDomainItem>()
        // With neither a fresh nor a cached response, the resource base falls back to the default
        // host and only the seed is probed.
        val effective = fetched ?: cached
        val resourceDomain = effective
            ?.resourceDomains
            ?.firstOrNull()
        if (resourceDomain != null) {
            setResourceBase(resourceDomain.baseUrl)
            LiveLogger.infoTagged("DomainRouter", "active resource base=${resourceDomain.baseUrl} priority=${resourceDomain.priority}")
        } else {
            setResourceBase("https://res.example")
            LiveLogger.error("DomainRouter", "resource domain missing, fallback=https://res.example")
        }

        val dynamicDomains = effective?.apiDomains
        if (dynamicDomains != null) {
            candidates += dynamicDomains
        }

        // The case-insensitive check keeps the seed from appearing twice. A missing seed is added
        // last, with the lowest priority, so it is always probed.
        if (candidates.none { it.baseUrl.equals(seed, true) }) {
            candidates += ClientDomainItem("api", seed, "/user/healthz", Int.MAX_VALUE)
        }

        // Candidates are probed in the order the response listed them.
        for (candidate in candidates) {
            if (probeDomain(candidate)) {
                setApiBase(candidate.baseUrl)
                LiveLogger.infoTagged("DomainRouter", "active api base=${candidate.baseUrl} priority=${candidate.priority}")
                return
            }
            LiveLogger.error("DomainRouter", "health fail base=${candidate.baseUrl} path=${candidate.healthCheckPath}")
        }

        // The seed is set even though its own probe failed, so the API base is never left empty.
        setApiBase(seed)
        LiveLogger.error("DomainRouter", "all probes failed, fallback seed=$seed")
    }

    /**
     * Does no network work itself; the next ensureResolved call does the refresh.
     */
    fun invalidate() {
        generation.incrementAndGet()
        resolved = false
    }

    fun resolveUrl(raw: String): String? =
        ResourceUrlResolver.resolve(raw, getResourceBase())

    /**
     * Writes and notifies only on a real change, unlike setApiBase, which always persists.
     */
    private fun setResourceBase(base: String) {
        val normalized = ClientDomainItem.normalizeBaseUrl(base)
        if (normalized != resourceBase) {
            resourceBase = normalized
            prefs.setActiveResourceBaseUrl(normalized)
            onBaseChanged?.invoke(normalized)
        }
    }

    private fun setApiBase(base: String) {
        val normalized = ClientDomainItem.normalizeBaseUrl(base)
        apiBase = normalized
        prefs.setActiveBaseUrl(normalized)
    }

    /**
     * Any failure, whether network, HTTP or parsing, yields null, so refresh moves on to the next
     * bootstrap host.
     */
    private fun fetchDomains(base: String): ClientDomainsResponse? {
        return try {
            val normalizedBase = ClientDomainItem.normalizeBaseUrl(base)
            val apiClient = ApiClient(
                "$normalizedBase/user/api/v1",
                { null },
                null,
                beforeRequest,
            )
            val json = apiClient.get("/client/domains", null, false)
            ClientDomainsResponse.parse(json)
        } catch (t: Throwable) {
            LiveLogger.error("DomainRouter", "fetch domains failed base=$base: ${t.message}")
            null
        }
    }

    private fun probeDomain(item: ClientDomainItem): Boolean {
        val base = ClientDomainItem.normalizeBaseUrl(item.baseUrl)
        val normalizedPath = item.healthCheckPath.trim()
        val target = if (normalizedPath.isBlank()) {
            base
        } else if (normalizedPath.startsWith("http://") || normalizedPath.startsWith("https://")) {
            normalizedPath
        } else {
            "$base/${normalizedPath.trimStart('/')}"
        }

        return try {
            beforeRequest?.invoke()
            val request = Request.Builder()
                .url(target)
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                // Any answer below 500 means the host is reachable.
                val ok = response.code in 200..499
                LiveLogger.debug("DomainRouter", "probe $target -> ${response.code} ok=$ok")
                ok
            }
        } catch (t: Throwable) {
            LiveLogger.debug("DomainRouter", "probe $target failed: ${t.message}")
            false
        }
    }

    companion object
}
