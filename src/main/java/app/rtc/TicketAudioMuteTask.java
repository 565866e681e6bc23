/*
 * Applies a ticket-driven audio mute change for a room. A request naming a room other than the
 * current one is ignored. Otherwise the expected room id is set, kept or cleared, and the remote
 * gate is re-applied with the reason ticket_audio.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class TicketAudioMuteTask extends Lambda implements Function0 {
    public final String room;
    public final AudienceRtcController audience;
    public final boolean force;

    public TicketAudioMuteTask(String room, AudienceRtcController audience, boolean force) {
        super(0);
        this.room = room;
        this.audience = audience;
        this.force = force;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        // A blank room or a null current room skips this stale check.
        if (!StringsKt.isBlank(this.room) && AudienceRtcController.getRoomId(this.audience) != null && !Intrinsics.areEqual(AudienceRtcController.getRoomId(this.audience), this.room)) {
            String current = AudienceRtcController.getRoomId(this.audience);
            RtcLog.INSTANCE.logInfo("ticketAudioMute ignored stale room=" + this.room + " current=" + (current == null ? "" : current));
            return;
        }
        // With force, the expected room becomes the request's room, or the current room when the
        // request is blank. Without force, a non-blank room that differs from a non-null expected
        // room leaves it unchanged, and any other case clears it. For example, current A, expected
        // B, request A and no force keeps B.
        if (this.force) {
            AudienceRtcController.setExpectedRoomId(this.audience, StringsKt.isBlank(this.room) ? AudienceRtcController.getRoomId(this.audience) : this.room);
        } else if (!StringsKt.isBlank(this.room) && AudienceRtcController.getExpectedRoomId(this.audience) != null && !Intrinsics.areEqual(AudienceRtcController.getExpectedRoomId(this.audience), this.room)) {
        } else {
            AudienceRtcController.setExpectedRoomId(this.audience, null);
        }
        AudienceRtcController.triggerApplyRemoteGate(this.audience, "ticket_audio");
    }
}
