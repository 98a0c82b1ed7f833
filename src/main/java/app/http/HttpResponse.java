package app.http;

/**
 * The result of an {@link app.net.HttpClient} execution.
 */
public interface HttpResponse {
}
