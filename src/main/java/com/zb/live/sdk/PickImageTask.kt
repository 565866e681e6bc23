/*
 * Copies a picked image URI into the cache and reports back on the main dispatcher. On success the
 * callback gets the path; if the copy throws or returns a blank path, it gets "copy failed".
 */
package com.zb.live.sdk

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickImageTask(
    private val fragment: LiveContainerFragment,
    private val uri: Uri,
    private val callback: (path: String?, error: String?) -> Unit,
) {

    suspend fun run() {
        val path = runCatching { fragment.copyUriToCache(uri) }.getOrNull()
        withContext(Dispatchers.Main) {
            if (!path.isNullOrBlank()) {
                callback(path, null)
            } else {
                callback(null, "copy failed")
            }
        }
    }
}
