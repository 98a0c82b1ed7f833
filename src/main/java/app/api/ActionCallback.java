package app.api;

/**
 * Cancel check that HttpClient polls while it works.
 */
public interface ActionCallback {
    boolean isCancelled();
}
