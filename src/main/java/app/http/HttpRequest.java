package app.http;

/**
 * A request that an {@link app.net.HttpClient} executes.
 */
public interface HttpRequest {
}
