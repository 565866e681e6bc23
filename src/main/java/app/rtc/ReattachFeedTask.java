/*
 * Reattaches the remote host feed to a TextureView. A non-null texture is always stored as the
 * preview. Once the controller is joined with a remote uid, the task logs the attach and picks a
 * path. Without an ex connection, a first frame or an active host, remote video is rebuilt from
 * scratch. Otherwise the room manager tries an in-place canvas rebind, and the task falls back to
 * binding remote video directly.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.view.TextureView;

public final class ReattachFeedTask extends Lambda implements Function0 {
    public final TextureView texture;
    public final AudienceRtcController audience;

    public ReattachFeedTask(TextureView textureView, AudienceRtcController audience) {
        super(0);
        this.texture = textureView;
        this.audience = audience;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        TextureView taskTexture = this.texture;
        if (taskTexture == null) {
            return;
        }
        AudienceRtcController.setPreviewTexture(this.audience, taskTexture);
        // The preview texture is stored before the joined and uid checks, so it is kept even when
        // they return early.
        int uid = AudienceRtcController.getRemoteUid(this.audience);
        if (!AudienceRtcController.isJoined(this.audience)) {
            return;
        }
        // A remote uid that IntBools.toBoolean rejects ends the task here, with no logging and no
        // binding.
        if (!IntBools.toBoolean(uid)) {
            return;
        }
        AudienceRtcController rtcController = this.audience;
        // The detail reports uid, room, texture size as WxH, whether an ex connection exists and
        // the first-frame flag, for example uid=5 room=r1 720x1280 ex=true frame=false.
        StringBuilder detail = new StringBuilder().append("uid=").append(uid).append(" room=").append(AudienceRtcController.getRoomId(this.audience)).append(' ').append(this.texture.getWidth()).append('x').append(this.texture.getHeight()).append(" ex=");
        boolean ex = AudienceRtcController.getConnection(this.audience) != null;
        StringBuilder detailWithEx = detail.append(ex).append(" frame=");
        boolean frame = AudienceRtcController.isFirstFrame(this.audience);
        AudienceRtcController.triggerLogEvent(rtcController, "reattachFeedSurface", detailWithEx.append(frame).toString());
        StringBuilder message = new StringBuilder().append("RTC_REATTACH_FEED room=");
        String room = AudienceRtcController.getRoomId(this.audience);
        if (room == null) {
            room = "";
        }
        AudienceRtcController.triggerEmitLog(rtcController, message.append(room).append(' ').append(this.texture.getWidth()).append('x').append(this.texture.getHeight()).toString());
        // Full setup path: with no ex connection, no first frame yet, or an inactive host, the
        // canvas is marked unbound and needing a rebind, and remote video is set up again from
        // scratch.
        if (AudienceRtcController.getConnection(this.audience) == null || !AudienceRtcController.isFirstFrame(this.audience) || !AudienceRtcController.isHostActive(this.audience)) {
            AudienceRtcController.setNeedsRebind(this.audience, true);
            AudienceRtcController.setCanvasBound(this.audience, false);
            AudienceRtcController.triggerSetupRemoteVideo(this.audience, uid, true);
            AudienceRtcController.triggerRemoteVisibility(this.audience);
            AudienceRtcController.triggerRemoteVideoReady(this.audience, uid);
            return;
        }
        // All three conditions hold here, so the texture becomes the remote texture and visibility
        // is refreshed before the in-place rebind is tried.
        AudienceRtcController.setRemoteTexture(this.audience, this.texture);
        AudienceRtcController.triggerRemoteVisibility(this.audience);
        String roomId = AudienceRtcController.getRoomId(this.audience);
        boolean didRebind = false;
        // A null room id skips the rebind attempt and leaves didRebind false, so the direct bind
        // below runs.
        if (roomId != null) {
            DualRoomController roomManager = AudienceRtcController.getRoomManager(this.audience);
            TextureView textureView = this.texture;
            // mask 4: the third argument takes its default value
            if (DualRoomController.rebindCanvas$default(roomManager, roomId, textureView, false, 4, null)) {
                // Only a successful rebind is committed, with the tag feed_ex_reattach.
                AudienceRtcController.triggerCommitRemoteVideoSetup(this.audience, uid, textureView, "feed_ex_reattach");
                didRebind = true;
            }
        }
        // If the rebind failed or was skipped, remote video is bound directly to the same texture
        // for the same uid.
        if (!didRebind) {
            AudienceRtcController.triggerBindRemoteVideo(this.audience, uid, this.texture);
        }
    }
}
