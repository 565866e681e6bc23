/*
 * Runs on entering the live module. It records the entry and only logs a warning if that fails,
 * without blocking. It then logs whether an existing IM account exists, was started and is
 * connected.
 */
package com.zb.live.sdk

import logging.LiveLogger
import sdk.runtime.SdkRuntime

internal class EnterLiveModuleTask {

    suspend fun run() {
        if (!SdkRuntime.recordLiveModuleEnter()) {
            LiveLogger.warn("LiveContainerFragment", "live module enter record failed; continuing without blocking UI")
        }
        val existing = SdkRuntime.ensureImConnectedIfExisting()
        LiveLogger.infoTagged("LiveContainerFragment", "live module IM existing-account exists=${existing.exists} started=${existing.started} connected=${existing.isConnected}")
    }
}
