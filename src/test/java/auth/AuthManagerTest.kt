/*
 * Checks AuthManager against an in-process BackendServer whose address start() puts in the
 * live.apiBaseUrl system property, and stop() clears it. auth() builds the manager with a
 * DomainRouter and a NetworkAvailability gate, so a test can supply a wrong app secret or hold the
 * network invalid. All managers in a test share one TokenStore. The tests cover silent sign-in and
 * token reuse, refusal of a bad signature, a new login for a short-lived token, waiting for the
 * network, wallet parsing, IM token signing and file upload.
 */
package auth

import api.client.ApiException
import api.client.NetworkAvailability
import app.domain.DomainRouter
import backend.BackendServer
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import imcloud.ImCloud
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val server = BackendServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Loaded when the test instance is built; the IM test reads userId from it and saves tokens
     * into it.
     */
    private val store = TokenStore(context).also { it.load() }

    @Before
    fun start() {
        System.setProperty("live.apiBaseUrl", server.start())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("live.apiBaseUrl")
    }

    // Built as SdkRuntime.initializeSdk builds it, with LiveSdkPlugin's merchant.
    private fun auth(secret: String = BackendServer.APP_SECRET, network: NetworkAvailability = NetworkAvailability(true)): AuthManager {
        val config = LiveConfig(BackendServer.APP_ID, "u1", secret, false)
        val router = DomainRouter(context, config.apiBaseUrl, true, { network.awaitValid() }, null)
        // Base URLs come from the router, falling back to an empty string when it has none; the
        // last two callbacks do nothing.
        return AuthManager(config, store, { router.getApiBase() ?: "" }, { router.getResourceBase() ?: "" }, { network.awaitValid() }, {}, {})
    }

    @Test
    fun silentSignInIsSignedWithTheMerchantSecretAndKept() {
        val auth = auth()
        val token = runBlocking { auth.ensureValidAccessToken() }
        assertNotNull(token)
        assertEquals(BackendServer.RTC_APP_ID, store.agoraAppId())
        assertEquals("LiveUser", auth.buildStateJson().getString("nickname"))
        // A second call returns the same token, so a still valid token is reused rather than
        // fetched again.
        assertEquals(token, runBlocking { auth.ensureValidAccessToken() })
        assertTrue(runBlocking { auth.recordLiveModuleEnter() })
    }

    @Test
    fun aWrongSecretIsRefused() {
        val auth = auth(secret = "not-the-secret")
        assertNull(runBlocking { auth.ensureValidAccessToken() })
        assertEquals("invalid signature", auth.lastError)
        assertFalse(auth.buildStateJson().getBoolean("ready"))
        // Without a token, a wallet request fails with ApiException instead of returning a
        // balance.
        assertThrows(ApiException::class.java) { runBlocking { auth.fetchWalletBalance() } }
    }

    @Test
    fun aTokenThatNeedsRefreshBringsANewLogin() {
        // A 30-second token lifetime is short enough that the next ensureValidAccessToken signs in
        // again and returns a different token.
        server.setTokenTtl(30)
        val auth = auth()
        val first = runBlocking { auth.ensureValidAccessToken() }
        assertNotEquals(first, runBlocking { auth.ensureValidAccessToken() })
    }

    @Test
    fun signInWaitsForTheNetworkToValidate() {
        val network = NetworkAvailability(false)
        val auth = auth(network = network)
        val started = System.currentTimeMillis()
        // Another thread marks the network valid after 300 ms, and sign-in blocks until then, so
        // at least 300 ms pass.
        Thread { Thread.sleep(300); network.markValid() }.start()
        assertNotNull(runBlocking { auth.ensureValidAccessToken() })
        assertTrue(System.currentTimeMillis() - started >= 300)
    }

    @Test
    fun walletBalanceTakesNumbersOrNumericStrings() {
        val auth = auth()
        runBlocking { auth.ensureValidAccessToken() }
        // A numeric balance and a string with spaces both parse: 42 and " 7 " give
        // WalletBalance(42, 7). A null second value throws IllegalArgumentException.
        server.setWallet("u1", 42, " 7 ")
        assertEquals(WalletBalance(42, 7), runBlocking { auth.fetchWalletBalance() })
        server.setWallet("u1", 42, null)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { auth.fetchWalletBalance() } }
    }

    @Test
    fun imTokenIsTheOneTheImCloudSigns() {
        val auth = auth()
        val im = runBlocking { auth.fetchImToken() }!!
        assertTrue(im.exists)
        assertEquals(BackendServer.IM_APP_KEY, im.appKey)
        assertEquals(store.userId, im.userId)
        // The token must equal ImCloud's own signature over the returned app key, user id and
        // expiry, signed with the backend's IM secret.
        assertEquals(ImCloud.signToken(BackendServer.IM_SECRET, im.appKey, im.userId, im.expireAt.toLong()), im.token)
        assertTrue(store.save(im.appKey, im.userId, im.token, im.expireAt))
        // save accepts the real expiry but refuses an expiry of 1, which lies far in the past in
        // Unix seconds.
        assertFalse(store.save(im.appKey, im.userId, im.token, 1))
    }

    @Test
    fun uploadSendsThePurposeAndReturnsTheStoredPath() {
        val auth = auth()
        val file = File(context.cacheDir, "a.png").apply { writeText("png") }
        // The upload reply must echo the purpose and give a stored path ending in the local file's
        // name.
        val data = runBlocking { auth.uploadFile(file, "chat", "image/png") }
        assertEquals("chat", data.getString("purpose"))
        assertTrue(data.getString("path").endsWith("a.png"))
    }
}
