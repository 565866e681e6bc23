/*
 * Stateless helper that canRenderRoom uses to fold engine flags into one render decision. A single
 * true flag, such as centerStreaming alone, yields false.
 */
package app.live;

/**
 * 聚合多条播放判定：primary 三项全部成立，或 Ex 两项全部成立。
 */
public final class PlaybackConditions {

    public static boolean anyOfConditions(
            boolean primarySame,
            boolean centerStreaming,
            boolean centerAttached,
            boolean exPrepared,
            boolean exSurfaceMatching) {
        boolean primaryActive = primarySame && centerStreaming && centerAttached;
        boolean exReady = exPrepared && exSurfaceMatching;
        return primaryActive || exReady;
    }
}
