package com.zb.live.sdk

internal class LoadEntryTask(
    private val fragment: LiveContainerFragment,
    private val url: String,
) {

    fun run() {
        if (!fragment.isAdded || !fragment.viewsReady) return
        val baseUrl = url.substringBeforeLast('/')
        fragment.h5BaseUrl = if (!baseUrl.endsWith('/')) "$baseUrl/" else baseUrl
        if (url.contains("android_asset")) {
            fragment.h5BaseUrl = url.substringBeforeLast('/') + "/"
        }
        fragment.webView.loadUrl(fragment.containerPage.buildLoadUrl(url))
    }
}
