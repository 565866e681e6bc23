/*
 * Initializes the process-wide SdkRuntime against a local BackendServer. It checks that the
 * services come up, that the signed-in user's IM service reaches the connected state with the user
 * id the token store holds, and that the package release published before start gets installed.
 * The network capabilities are faked so sign-in does not wait, and the session is torn down after
 * each test.
 */
package sdk.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.BackendServer
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SdkRuntimeTest {
    private val server = BackendServer()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var base: String

    @Before
    fun start() {
        base = server.start()
        System.setProperty("live.apiBaseUrl", base)
        // Robolectric's default network lacks INTERNET and VALIDATED, so each sign-in would wait 5 s for validation.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    // SdkRuntime is a process singleton: its session (and the IM login) ends here, so no test depends on another.
    @After
    fun stop() {
        // tearDownSession may return null, and the safe call then skips dispose, so stop() also
        // works when initialize never got that far.
        SdkRuntime.tearDownSession()?.dispose()
        server.stop()
        System.clearProperty("live.apiBaseUrl")
    }

    /**
     * Polls done for up to 10 s, draining the main looper between checks; on timeout it returns
     * without failing, so the assertion that follows is what reports it.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Under Robolectric, work posted to the main looper runs only when the test idles it,
            // so callbacks from the IM and package work run here.
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to post their results before the next drain.
            Thread.sleep(20)
        }
    }

    @Test
    fun initializeBringsUpTheServicesAndConnectsTheSignedInUsersIm() {
        server.publishPackage("1.1", 2, 0, "<p>1.1</p>")
        SdkRuntime.initialize(context, LiveConfig("YOUR_MERCHANT_ID", "u1", "YOUR_SECRET_KEY", false), LiveTheme.DARK)
        // The router picks the local server that the system property points at.
        assertEquals(base, SdkRuntime.domainRouter.getApiBase())
        listOf(SdkRuntime.rtc, SdkRuntime.gift, SdkRuntime.metrics, SdkRuntime.system).forEach(::assertNotNull)

        // runBlocking waits only for the IM token step; the connection itself completes later on
        // the main looper, which is why the test waits below.
        val result = runBlocking { SdkRuntime.ensureImConnectedIfExisting() }
        assertEquals(true, result.exists)
        idleUntil { SdkRuntime.imService?.currentState()?.account == "connected" }
        val state = SdkRuntime.imService!!.currentState()
        assertEquals("connected", state.account)
        // A non-blank token shows that sign-in happened during these calls.
        assertTrue(SdkRuntime.tokenStore.token.isNotBlank())
        assertEquals(SdkRuntime.tokenStore.userId, state.userId)
        // The package update starts with the session and installs what the backend publishes.
        idleUntil { SdkRuntime.packages.currentVersion() == "1.1" }
        assertEquals("1.1", SdkRuntime.packages.currentVersion())
    }
}
