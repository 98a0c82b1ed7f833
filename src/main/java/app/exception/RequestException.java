package app.exception;

/**
 * An HTTP request that got no usable reply, e.g. "404 Not Found".
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
