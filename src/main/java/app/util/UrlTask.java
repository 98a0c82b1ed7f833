/*
 * Runs one HTTP GET on a worker thread and hands the outcome to a ResponseCallback on the main
 * thread. execute queues doInBackground. It posts the body through onResultMain when the body is
 * non-empty and the status is 200, and otherwise posts whatever result it has, possibly null,
 * through onResultFailed. Both paths end in onPostExecute, so the callback receives a string or
 * null either way.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.api.ResponseCallback;
import app.security.HttpClient;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UrlTask {

    private final HttpClient client;
    private final String url;
    private final ResponseCallback callback;
    private final Executor executor;
    /**
     * Read by the HttpClient through the isCancelled lambda given in the constructor; set from
     * outside with setCancelled.
     */
    private boolean cancelled = false;
    /**
     * Ends as STATE_ERROR whenever the failure path runs.
     */
    private int state = 0;
    private static final int STATE_OK = 0;
    private static final int STATE_ERROR = 1;

    public UrlTask(String url, ResponseCallback callback) {
        this.client = new HttpClient(() -> isCancelled());
        // Each task gets its own pool; with no core threads and an unbounded queue it runs on a
        // single worker that exits once the queue is empty.
        this.executor = new ThreadPoolExecutor(0, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.url = url;
        this.callback = callback;
    }

    private void onResultMain(String result) {
        this.onPostExecute(result);
    }

    private void onResultFailed(String result) {
        this.onPostExecute(result);
    }

    private static void runTask(UrlTask task) {
        task.doInBackground();
    }

    private boolean isCancelled() {
        return cancelled;
    }

    public static void initClient(Context context) {
        HttpClient.installResponseCache(context);
    }

    protected String doInBackground(String... uris) {
        client.setConnectTimeout(70000); // 70 sec
        String result = null;
        try {
            List<String> response = client.get(url);
            // Only when the first entry of the list is "ok" is the second entry used as the
            // result; an empty list throws and takes the error path with a null result.
            if (response.get(0).equals("ok"))
                result = response.get(1);
            if (result != null && result.length() > 0) {
                // A non-empty body with a code other than 200 falls through to the failure path,
                // which still posts that body to the callback.
                if (client.getResponseCode() == 200) {
                    String okResult = result;
                    Handler mainHandler = new Handler(Looper.getMainLooper()); // run in main thread
                    mainHandler.post(() -> onResultMain(okResult));
                    return result;
                }
            }
            else if (client.getErrorMessage() != null) {
                state = STATE_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_ERROR;
        }
        // Every exit that reaches this point counts as an error, even when no exception or error
        // message was seen.
        if (this.state == STATE_OK) {
            this.state = STATE_ERROR;
        }
        String failedResult = result;
        Handler mainHandler = new Handler(Looper.getMainLooper()); // run in main thread
        mainHandler.post(() -> onResultFailed(failedResult));
        return result;
    }

    public void execute() {
        this.executor.execute(() -> runTask(this));
    }

    protected void onPostExecute(String result) {
        callback.onResponse(result);
    }

    public void setCancelled(boolean value) {
        this.cancelled = value;
    }

}
