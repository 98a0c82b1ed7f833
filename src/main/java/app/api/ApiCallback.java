package app.api;

import app.model.ApiResponse;

/**
 * Receives the outcome of one request sent by HttpApiTask, on the main thread.
 */
public interface ApiCallback {
    boolean onSuccess(ApiResponse response);

    boolean onError(ApiResponse response);
}
