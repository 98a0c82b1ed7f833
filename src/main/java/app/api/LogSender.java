package app.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;

import app.security.HttpClient;

/**
 * Posts one JSON body on its own thread and hands the reply body (null when none arrived) to the
 * callback on the main thread.
 */
public class LogSender {
    private final JSONObject body;
    private final ResponseCallback callback;
    private final HttpClient httpClient = new HttpClient(null);
    private String url = "";

    public LogSender(JSONObject body, ResponseCallback callback) {
        this.body = body;
        this.callback = callback;
    }

    /**
     * userAgent goes in the User-Agent header; without retry only one attempt is made.
     */
    public void configure(String userAgent, int timeoutMs, boolean retry, String url) {
        httpClient.setUserAgent(userAgent);
        httpClient.setConnectTimeout(timeoutMs);
        if (!retry) {
            httpClient.setMaxRetries(0);
        }
        this.url = url;
    }

    public void execute() {
        new Thread(() -> {
            List<String> result = httpClient.postJson(url, body.toString());
            String response = result.get(0).equals("ok") ? result.get(1) : null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onResponse(response);
                }
            });
        }).start();
    }
}
