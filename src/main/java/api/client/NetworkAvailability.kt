package api.client

/**
 * Whether the default network is validated, so HTTP work can wait for it. A network change resets
 * it until the default network callback reports the network validated again (markValid).
 */
class NetworkAvailability(initiallyAvailable: Boolean) {
    private val lock = Object()
    @Volatile
    private var available = initiallyAvailable
    // False when no network callback is registered, so nothing would ever call markValid.
    @Volatile
    private var watched = true

    /**
     * notifyAll wakes every thread waiting in awaitValid, and each one rechecks available.
     */
    fun markValid() = synchronized(lock) {
        available = true
        watched = true
        lock.notifyAll()
    }

    /**
     * Clearing watched makes awaitValid return false at once instead of waiting out its timeout.
     */
    fun markUnavailable() {
        available = false
        watched = false
    }

    /**
     * watched stays set, so awaitValid waits up to its timeout for the next markValid.
     */
    fun reset() {
        available = false
    }

    /** Waits up to timeoutMs for validation; false when it did not come. */
    fun awaitValid(timeoutMs: Long = 5_000L): Boolean = synchronized(lock) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // The condition is rechecked after each wake, and an early wake waits only for the time
        // left.
        while (!available && watched) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0L) break
            lock.wait(left)
        }
        available
    }
}
