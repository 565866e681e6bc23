/*
 * Draws an overlay on a TextureView that shows a waiting layer while the video is not visible. The
 * waiting layer holds a placeholder, a cached cover picture, a spinner for live rooms or status
 * text otherwise, and can be swapped for a blur mask. bind loads room data. showCover(true) clears
 * the overlay so the texture shows through, and showCover(false) or showLoading bring the waiting
 * layer back. coverShowing records that the overlay has been cleared, so rebinding or changing the
 * wait style does not cover the video again.
 */
package live.feed

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zb.live.rtc.R
import com.zb.live.sdk.feed.LiveSpinnerView

internal class LiveCoverView(
    context: Context,
) : FrameLayout(context) {
    val textureView: TextureView
    private val coverImage: ImageView
    private val loadingView: View
    private val placeholderView: View
    private val spinner: LiveSpinnerView
    private val statusText: TextView
    private val nameText: TextView
    private val descriptionText: TextView
    private val infoContainer: View
    private var roomId = ""
    private var coverUrl = ""
    private var spinnerEnabled = true
    private var blurMaskShown = false
    private var coverShowing = false

    init {
        LayoutInflater.from(context).inflate(R.layout.live_cover_view, this, true)
        textureView = findViewById(R.id.textureView)!!
        coverImage = findViewById(R.id.coverImage)!!
        loadingView = findViewById(R.id.loadingView)!!
        placeholderView = findViewById(R.id.placeholderView)!!
        spinner = findViewById(R.id.spinner)!!
        statusText = findViewById(R.id.statusText)!!
        nameText = findViewById(R.id.nameText)!!
        descriptionText = findViewById(R.id.descriptionText)!!
        // The name and description share a parent that is shown and hidden as one block.
        infoContainer = nameText.parent as View
        coverImage.setBackgroundColor(Color.BLACK)
        coverImage.visibility = GONE
        loadingView.visibility = GONE
        placeholderView.visibility = VISIBLE
        spinner.visibility = GONE
    }

    /**
     * The wait style is ignored. A null room resets the fields and hides everything. Rebinding the
     * same room id keeps coverShowing, so video already uncovered stays uncovered. A new id or a
     * room that is not live forces the waiting layer back.
     */
    @Suppress("UNUSED_PARAMETER")
    fun bind(
        room: LiveFeedRoom?,
        waitStyle: CoverStyle,
    ) {
        if (room == null) {
            roomId = ""
            visibility = INVISIBLE
            nameText.text = ""
            descriptionText.text = ""
            spinnerEnabled = true
            hideAll()
            return
        }
        if (room.roomId != roomId) {
            coverShowing = false
        }
        roomId = room.roomId
        coverUrl = room.coverUrl
        spinnerEnabled = room.isLive
        if (!spinnerEnabled) {
            coverShowing = false
        }
        visibility = VISIBLE
        // A blank host name falls back to a fixed label.
        nameText.text = if (room.hostName.isBlank()) "主播" else room.hostName
        descriptionText.text = room.title
        if (!coverShowing) {
            showLoading()
        }
    }

    fun showLoading() {
        // The image is replaced below, so any blur mask it held is gone.
        blurMaskShown = false
        // The room's cover picture, once CoverImageCache holds it, sits under the spinner.
        val cover = CoverImageCache.getCached(coverUrl)
        coverImage.visibility = if (cover != null) VISIBLE else GONE
        if (cover != null) coverImage.setImageBitmap(cover) else coverImage.setImageDrawable(null)
        loadingView.visibility = GONE
        placeholderView.visibility = VISIBLE
        spinner.visibility = if (spinnerEnabled) VISIBLE else GONE
        statusText.visibility = if (spinnerEnabled) GONE else VISIBLE
        infoContainer.visibility = GONE
        if (spinnerEnabled) {
            spinner.show()
        }
    }

    /**
     * Clears any blur mask first and always makes the texture visible. The style argument is
     * ignored.
     */
    fun showCover(
        show: Boolean,
        @Suppress("UNUSED_PARAMETER") waitStyle: CoverStyle? = null,
    ) {
        clearBlurMask()
        textureView.visibility = VISIBLE
        if (show) {
            // Rooms that are not live never uncover the video and keep the status text layer
            // instead.
            if (!spinnerEnabled) {
                coverShowing = false
                showLoading()
                return
            }
            // Nothing to do when the overlay is already cleared and none of its parts has been
            // made visible since.
            if (coverShowing &&
                placeholderView.visibility != VISIBLE &&
                spinner.visibility != VISIBLE &&
                coverImage.visibility != VISIBLE
            ) {
                return
            }
            coverShowing = true
            coverImage.visibility = GONE
            loadingView.visibility = GONE
            placeholderView.visibility = GONE
            spinner.visibility = GONE
            statusText.visibility = GONE
            infoContainer.visibility = GONE
            // With every overlay child hidden, the layout itself skips drawing.
            setWillNotDraw(true)
        } else {
            coverShowing = false
            showLoading()
            infoContainer.visibility = GONE
            setWillNotDraw(false)
        }
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Loads the mask drawable only when it is not already set. Clearing coverShowing lets a later
     * bind or setWaitStyle replace the mask with the waiting layer.
     */
    fun showBlurMask() {
        textureView.visibility = VISIBLE
        coverShowing = false
        if (!blurMaskShown) {
            coverImage.setImageResource(R.drawable.live_ticket_blur_mask)
            blurMaskShown = true
        }
        coverImage.visibility = VISIBLE
        loadingView.visibility = GONE
        placeholderView.visibility = GONE
        spinner.visibility = GONE
        statusText.visibility = GONE
        infoContainer.visibility = GONE
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun clearBlurMask() {
        // Returns early when no mask is set, so a cover bitmap set by showLoading is not wiped.
        if (!blurMaskShown) return
        blurMaskShown = false
        coverImage.setImageDrawable(null)
        coverImage.visibility = GONE
    }

    /**
     * Unlike the other states, this also hides the texture itself.
     */
    fun hideAll() {
        coverShowing = false
        clearBlurMask()
        textureView.visibility = GONE
        coverImage.visibility = GONE
        loadingView.visibility = GONE
        placeholderView.visibility = GONE
        spinner.visibility = GONE
        statusText.visibility = GONE
        infoContainer.visibility = GONE
        setWillNotDraw(false)
    }

    fun setWaitStyle(
        @Suppress("UNUSED_PARAMETER") style: CoverStyle,
    ) {
        // The style is ignored. The waiting layer is redrawn only while the video has not been
        // uncovered.
        if (!coverShowing) {
            showLoading()
        }
    }
}
