// Stand-in for io.agora.rtc2.video.VideoCanvas (Agora RTC SDK): the view a remote user's video renders into; a null
// view detaches it.
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int uid;

    /**
     * renderMode is dropped here; the SDK's canvas keeps it.
     */
    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.uid = uid;
    }
}
