package live.feed

import android.os.Build

/**
 * Ticket rooms (ticketShowStatus > 0) keep their video behind a mask until the RTC side reports
 * the room's mask state. Below API 31 the mask is the static blur image, as the RTC overlays are.
 */
object MaskPolicy {
    /**
     * Any positive status is a ticket show; 0 and negative values are not.
     */
    fun isMasked(ticketShowStatus: Int): Boolean = ticketShowStatus > 0

    /** True when the slot may follow the ordinary cover rules: no ticket, or a known state on the center. */
    fun isMasked(ticketShowStatus: Int, isCenter: Boolean, hasTicketState: Boolean): Boolean =
        !isMasked(ticketShowStatus) || (isCenter && hasTicketState)

    /**
     * True only below API 31 for a ticket room whose slot is off center, or is the center without
     * a known state.
     */
    fun useBlurMask(sdkInt: Int, ticketShowStatus: Int, isCenter: Boolean, hasTicketState: Boolean): Boolean =
        sdkInt < Build.VERSION_CODES.S && !isMasked(ticketShowStatus, isCenter, hasTicketState)
}
