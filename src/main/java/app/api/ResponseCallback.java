package app.api;

/**
 * Receives the reply body of a LogSender post, or null when none arrived.
 */
public interface ResponseCallback {
    void onResponse(String response);
}
