package futures;

/**
 * Receives a future's outcome; FutureCallbackRunner calls exactly one method per run.
 */
public interface FutureCallback<V> {
    /**
     * Executed when the {@code Future} completes successfully.
     *
     * @param result the value of the completed {@code Future}
     */
    void onSuccess(V result);

    /**
     * Executed when the {@code Future} completes with an exception.
     *
     * @param t the failure of the {@code Future}
     */
    void onFailure(Throwable t);
}
