/*
 * Relays changes to whether a page allows screen capture to the fragment. The update is posted to
 * the view's queue, so it runs later rather than inside the caller.
 */
package com.zb.live.sdk

import android.view.View

internal class PageCaptureCallback(
    private val view: View,
    private val fragment: LiveContainerFragment,
) : (String, Boolean) -> Unit {

    override fun invoke(page: String, allowed: Boolean) {
        onPageCaptureChanged(page, allowed)
    }

    fun onPageCaptureChanged(page: String, allowed: Boolean) {
        view.post { updateCaptureStateIfReady(fragment, page, allowed) }
    }

    companion object {
        private fun updateCaptureStateIfReady(fragment: LiveContainerFragment, page: String, allowed: Boolean) {
            // The fragment may have detached or dropped its views before the posted update runs,
            // so this checks again.
            if (!fragment.isAdded || !fragment.viewsReady) return
            fragment.updateScreenCaptureState(page, allowed)
        }
    }
}
