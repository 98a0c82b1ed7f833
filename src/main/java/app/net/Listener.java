package app.net;

/**
 * This interface is used for notifying about the
 * completion/termination of an operation.
 *
 */
public interface Listener {
    /**
     * This method gets called when the operation has been
     * successfully completed.
     */
    void onComplete();

    /**
     * This method gets called when the operation has been
     * terminated prematurely.
     *
     * @param exception The cause of the error.
     */
    void onError(Exception exception);
}
