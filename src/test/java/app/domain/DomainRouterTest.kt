/*
 * Runs DomainRouter against two local BackendServer instances, a seed and a mirror, where the seed
 * lists the API domains to try. Each test resolves, checks the chosen API base, and builds a
 * second router to show the choice lasts beyond one instance.
 */
package app.domain

import api.client.NetworkAvailability
import backend.BackendServer
import com.zb.live.sdk.LiveConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DomainRouterTest {
    private val seed = BackendServer()
    private val mirror = BackendServer()
    private lateinit var seedUrl: String
    private lateinit var mirrorUrl: String
    private val reported = mutableListOf<String>()

    @Before
    fun start() {
        seedUrl = seed.start()
        mirrorUrl = mirror.start()
        // The property points the configured API base at this test's seed and is cleared
        // afterwards.
        System.setProperty("live.apiBaseUrl", seedUrl)
    }

    @After
    fun stop() {
        seed.stop()
        mirror.stop()
        System.clearProperty("live.apiBaseUrl")
    }

    // Built as SdkRuntime.initializeSdk builds it.
    private fun router(): DomainRouter {
        val network = NetworkAvailability(true)
        val config = LiveConfig(BackendServer.APP_ID, "u1", BackendServer.APP_SECRET, false)
        // Whatever the router reports is collected in reported.
        return DomainRouter(RuntimeEnvironment.getApplication(), config.apiBaseUrl, true, { network.awaitValid() }, { reported += it })
    }

    @Test
    fun apiBaseIsTheFirstListedDomainThatAnswersAndIsKept() {
        // Nothing listens on the first listed domain, so the mirror is taken, and reported holds
        // only the seed.
        seed.setApiDomains("http://localhost:1", mirrorUrl)
        val router = router()
        runBlocking { router.ensureResolved() }
        assertEquals(mirrorUrl, router.getApiBase())
        assertEquals(listOf(seedUrl), reported)
        // Relative file paths resolve against the seed, not the chosen API base, while absolute
        // URLs pass through unchanged.
        assertEquals("$seedUrl/files/covers/1.png", router.resolveUrl("files/covers/1.png"))
        assertEquals("https://cdn.example/a.png", router.resolveUrl("https://cdn.example/a.png"))
        assertEquals(mirrorUrl, router().getApiBase())
    }

    @Test
    fun theSeedIsTakenWhenNoListedDomainAnswers() {
        seed.setApiDomains(mirrorUrl)
        val router = router()
        runBlocking { router.ensureResolved() }
        assertEquals(mirrorUrl, router.getApiBase())
        // With the mirror stopped, invalidate forces a new resolution in which no listed domain
        // answers, so the seed is used.
        mirror.stop()
        router.invalidate()
        runBlocking { router.ensureResolved() }
        assertEquals(seedUrl, router.getApiBase())
        assertEquals(seedUrl, router().getApiBase())
    }
}
