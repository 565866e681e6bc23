package app.rtc;

/** What reported a room's first frame: the engine's frame callback, its decoding state, or an inferred reveal. */
public enum RtcSignal {
    PHYSICAL_FIRST_FRAME,
    DECODING,
    SYNTHESIZED,
    REBIND_GUARD
}
