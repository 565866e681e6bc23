/*
 * Forwards each visibility change to the feed controller as whether its covers stay visible;
 * invoke and dispatchVisibility do the same thing.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController

internal class FeedVisibilityCallback(
    private val feed: LiveFeedController,
) : (Boolean) -> Unit {

    override fun invoke(visible: Boolean) {
        dispatchVisibility(visible)
    }

    fun dispatchVisibility(visible: Boolean) {
        feed.setKeepCoversVisible(visible)
    }
}
