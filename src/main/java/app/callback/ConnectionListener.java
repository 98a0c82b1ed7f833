package app.callback;

import app.model.ApiResponse;

/**
 * Result of an online check (GET .../ping).
 */
public interface ConnectionListener {
    boolean onOffline(ApiResponse response);

    void onOnline();
}
