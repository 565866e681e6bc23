/*
 * Runs PackageRuntime against a local BackendServer to check which H5 page is the entry and how
 * updates are applied. The bundled asset page stays until a package is installed, and a published
 * release is downloaded, unpacked and made current, with older package folders removed. A download
 * whose SHA-256 does not match the release leaves the bundled page in place. Each test starts its
 * own server and sets the live.apiBaseUrl system property to its address.
 */
package live.runtime

import app.domain.DomainRouter
import backend.BackendServer
import com.zb.live.sdk.LiveConfig
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackageRuntimeTest {
    private val server = BackendServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Installed packages sit under files/live_runtime/packages, one folder each, and the tests
     * seed and inspect this folder directly.
     */
    private val packages = File(context.filesDir, "live_runtime/packages")
    private val bundledPage = "file:///android_asset/live_h5/index.html"

    @Before
    fun start() {
        // start() returns the base URL of the free port the server took, and stop() clears the
        // property again so no test sees another test's server.
        System.setProperty("live.apiBaseUrl", server.start())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("live.apiBaseUrl")
    }

    // Built as SdkRuntime.initializeSdk builds it.
    private fun runtime(): PackageRuntime {
        val config = LiveConfig(BackendServer.APP_ID, "u1", BackendServer.APP_SECRET, false)
        val router = DomainRouter(context, config.apiBaseUrl, true, null, null)
        // The API base is passed as a lambda, so it is read only when called, and a null base
        // becomes an empty string.
        return PackageRuntime(context, { router.getApiBase().orEmpty() }, {})
    }

    @Test
    fun theEntryIsTheBundledPageUntilAPackageIsInstalled() {
        val runtime = runtime()
        assertEquals(bundledPage, runtime.readyEntryUrl())
        // 1.0.0 is the version reported while no package is installed.
        assertEquals("1.0.0", runtime.currentVersion())
        // No release is published in this test, so the update installs nothing and the entry stays
        // the bundled page.
        runtime.silentUpdate()
        assertEquals(bundledPage, runtime.readyEntryUrl())
    }

    @Test
    fun anUpdateIsDownloadedInstalledSwitchedToAndOldVersionsPruned() {
        // An old installed version and a leftover staging folder, both of which must be gone after
        // the update.
        File(packages, "0.9").mkdirs()
        File(packages, "0.9/manifest.json").writeText("""{"version":"0.9"}""")
        File(packages, "0.9/index.html").writeText("old")
        File(packages, "2.0.staging").mkdirs()
        server.publishPackage("1.1 beta", 2, 0, "<p>1.1</p>")
        val runtime = runtime()
        runtime.silentUpdate()
        assertEquals("1.1 beta", runtime.currentVersion())
        assertEquals("<p>1.1</p>", File(URI(runtime.readyEntryUrl())).readText())
        // Only the new version's folder remains: 0.9 and 2.0.staging are removed, and the space in
        // "1.1 beta" becomes an underscore in the folder name.
        assertEquals(listOf("1.1_beta"), packages.list()!!.toList())
    }

    @Test
    fun aPackageWhoseSha256DiffersIsRejected() {
        server.publishPackage("1.1", 2, 0, "<p>1.1</p>")
        // One byte of the zip is flipped while the release keeps the original hash, so the
        // downloaded bytes fail the check.
        server.corruptPackage()
        val runtime = runtime()
        runtime.silentUpdate()
        assertEquals("1.0.0", runtime.currentVersion())
        assertEquals(bundledPage, runtime.readyEntryUrl())
        // Nothing of 1.1 is left installed after the failed check.
        assertFalse(File(packages, "1.1").exists())
    }
}
