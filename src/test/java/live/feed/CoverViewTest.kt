/*
 * Serves one small PNG from a local HTTP server, prefetches it through CoverImageCache, then binds
 * a LiveCoverView to two rooms to see which of the cover image, spinner and status text are shown.
 * It checks that downloads are deduplicated and cached, that the cached bitmap shows under the
 * loading spinner, that showCover(true) hides both, and that a room that is not live shows status
 * text.
 */
package live.feed

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import com.zb.live.rtc.R
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoverViewTest {
    @Test
    fun theCachedCoverShowsUnderTheSpinnerUntilVideoShows() {
        // A 4x6 image, so a cached bitmap with width 4 shows it was decoded from this download.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        var hits = 0
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // hits counts requests for the cover path, so the test can tell whether a URL was fetched
        // more than once.
        server.createContext("/cover.png") { ex ->
            hits++
            ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.write(png); ex.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/cover.png"
        try {
            // Two asks for one URL make one download; a cached URL is not fetched again.
            assertEquals(1, runBlocking { CoverImageCache.prefetch(listOf(url, url, "")) }.size)
            assertEquals(0, runBlocking { CoverImageCache.prefetch(listOf(url)) }.size)
            assertEquals(1, hits)
        } finally {
            // Stopping in finally releases the port even if an assertion fails; the steps after
            // this one use only what is in the cache.
            server.stop(0)
        }
        val bitmap = CoverImageCache.getCached(url)!!
        assertEquals(4, bitmap.width)

        // setup() moves the Robolectric activity through create, start and resume, so the view
        // gets a live activity context.
        val cover = LiveCoverView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val image = cover.findViewById<ImageView>(R.id.coverImage)!!
        val spinner = cover.findViewById<View>(R.id.spinner)!!
        // The third argument is the URL just cached, and the true near the end marks the room as
        // live, the case in which the spinner stays visible.
        cover.bind(LiveFeedRoom("1", "t", url, "", "", 0, "ch", "tok", 0, 0, 0, true, 0), CoverStyle.BLANK_LOADING)
        assertEquals(View.VISIBLE, image.visibility)
        // assertSame shows that the view used the bitmap object held by the cache instead of
        // decoding a new one.
        assertSame(bitmap, (image.drawable as BitmapDrawable).bitmap)
        assertEquals(View.VISIBLE, spinner.visibility)
        // showCover(true) hides both the image and the spinner, the state the test name ties to
        // video being shown.
        cover.showCover(true)
        assertEquals(View.GONE, image.visibility)
        assertEquals(View.GONE, spinner.visibility)

        // A room that is not live shows its status text instead of the spinner.
        cover.bind(LiveFeedRoom("2", "t", "", "", "", 0, "", "", 0, 0, 0, false, 0), CoverStyle.BLANK_LOADING)
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(View.VISIBLE, cover.findViewById<View>(R.id.statusText)!!.visibility)
        assertEquals(View.GONE, image.visibility)
    }
}
