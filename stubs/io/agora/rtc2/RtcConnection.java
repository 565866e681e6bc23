// Stand-in for io.agora.rtc2.RtcConnection (Agora RTC SDK): one extra channel connection of an RtcEngineEx, told
// apart by identity.
package io.agora.rtc2;

public class RtcConnection {
    public String channelId;
    public int localUid;
}
