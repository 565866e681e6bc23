package app.rtc;

/** Join state of one RTC room slot. */
public enum SessionState {
    JOINING,
    JOINED,
    LEAVING
}
