package app.exception;

/**
 * A reply whose hash is missing or does not match its content.
 */
public class WrongHashException extends Exception {
    public WrongHashException() {
        super("wrong hash");
    }
}
