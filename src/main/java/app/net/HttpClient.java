package app.net;

import java.io.IOException;

import app.http.HttpRequest;
import app.http.HttpResponse;

/**
 * The HTTP client interface.
 *
 */
public interface HttpClient {
    /**
     * Executes a {@link HttpRequest} and returns an
     * {@link HttpResponse} as the result.
     *
     * @param request The {@link HttpRequest}.
     * @return An {@link HttpResponse}.
     * @throws IOException
     */
    HttpResponse execute(HttpRequest request) throws IOException;
}
