/*
 * Fetches one URL with a GET on a background pool and hands the resulting ApiResponse to a Matcher
 * on the main thread. Success requires an "ok" result with a non-empty body and HTTP 200, and
 * gives status "accept" with the body as data. Every other outcome delivers status "error" with
 * internal error code 1. start shuts the pool down right after submitting, so each instance can
 * fetch only once.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;

import app.model.ApiResponse;

import app.auth.Matcher;

import app.security.HttpClient;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UrlCallTask {
    private final String url;
    private final Matcher listener;
    private final Executor executor = new ThreadPoolExecutor(2, 4,
            0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    private boolean cancelled = false;
    private int errorState = 0;
    /**
     * The client's cancel check reads this object's cancelled flag.
     */
    private HttpClient httpClient = new HttpClient(() -> cancelled);

    public UrlCallTask(String url, Matcher listener) {
        this.url = url;
        this.listener = listener;
    }

    private void postSuccess(ApiResponse result) {
        notifyListener(result);
    }

    private void postFailure(ApiResponse result) {
        notifyListener(result);
    }

    private void runFetch() {
        fetch();
    }

    protected void fetch() {
        // A fixed 70 s connect timeout for every URL.
        httpClient.setConnectTimeout(70 * 1000);

        ApiResponse message = new ApiResponse();
        String response = null;
        message.setStatus("error");
        message.setData("");

        new StringBuilder().append("calling url : ").append(url);

        try {

            List<String> result = httpClient.get(url);

            // A cancelled call is marked as an error but still goes through the checks below.
            if (cancelled) {
                errorState = 1;
                message.setInternalErrorCode(1);
            }

            // An empty or null result list throws here; the catch treats it as a failure.
            if (result.get(0).equals("ok")) {
                response = result.get(1);
            }
            if (response != null && response.length() > 0) {
                // A non-empty body with any status other than 200 falls through to the failure
                // path.
                if (httpClient.getResponseCode() == 200) {
                    message.setStatus("accept");
                    message.setData(response);
                    new StringBuilder().append("result: success : ").append(response);

                    UrlCallTask self = this;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        self.postSuccess(message);
                    });

                    return;
                }
            } else {
                if (httpClient.getLastException() != null) {
                    errorState = 1;
                    message.setInternalErrorCode(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorState = 1;
        }

        // Any path that reaches here has failed, so the error state is forced to at least 1 before
        // it is reported.
        if (errorState == 0) {
            errorState = 1;
        }
        message.setInternalErrorCode(errorState);

        UrlCallTask self = this;
        new Handler(Looper.getMainLooper()).post(() -> {
            self.postFailure(message);
        });
    }

    public void start() {
        UrlCallTask self = this;
        executor.execute(() -> {
            self.runFetch();
        });
        ((ThreadPoolExecutor) executor).shutdown();

    }

    /**
     * The success and failure paths both end here; the listener tells them apart by the response
     * status.
     */
    protected void notifyListener(ApiResponse result) {
        listener.matches(result);
    }
}
