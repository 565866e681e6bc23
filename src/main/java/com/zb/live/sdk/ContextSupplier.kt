/*
 * Supplies the coordinator's current mode, reading it again on each call instead of caching it.
 */
package com.zb.live.sdk

import app.live.coordinator.CoordinatorMode
import app.live.coordinator.LiveRoomCoordinator

internal class ContextSupplier(
    private val coordinator: LiveRoomCoordinator,
) : () -> CoordinatorMode {

    override fun invoke(): CoordinatorMode {
        return coordinator.mode
    }
}
