/*
 * Buffers log lines in memory and sends them in batches to a remote logger through LogSender. log
 * appends an entry with tag, text and current time when logging is enabled and a login identity
 * exists, then calls flushIfDue. flushIfDue sends the batch when the identity changed, ten minutes
 * passed since the last send, or more than 100 lines are waiting. When no send is due, it reposts
 * flushTask on the main-thread Handler ten minutes ahead, and flushTask calls flushIfDue again.
 * setEnabled must be called with true before anything is queued or scheduled.
 */
package app.security;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.account.WalletSdk;
import app.api.ResponseCallback;
import app.api.response.ResponseBuilderFactory;
import app.api.LogSender;
import api.request.ApiRequest;

public class RequestQueue {
    private boolean enabled;
    private long lastSendTime;
    private String apiKey;
    private String serverUrl;
    private String loginIdentity;
    /**
     * Pending entries, each a map with keys tag, text and timestamp, guarded by this object's
     * lock.
     */
    private ArrayList<HashMap<String, String>> pendingLogs;
    private Runnable flushTask;
    private Handler handler;

    public RequestQueue() {
        apiKey = "";
        serverUrl = "";
        loginIdentity = "";
        // With lastSendTime at 0, the ten-minute check in flushIfDue passes at once, so the first
        // line logged is sent immediately.
        lastSendTime = 0L;
        pendingLogs = new ArrayList<>();
        flushTask = null;
        handler = new Handler(Looper.getMainLooper());
        enabled = false;
    }

    private void appendMessage(String tag, String text, ArrayList<HashMap<String, String>> queue) {
        new StringBuilder().append("addMessage tag:").append(tag).append(" msg:").append(text);
        try {
            String timestamp = TimeProvider
                    .getInstance()
                    .getCurrentTimeString();
            HashMap<String, String> entry = new HashMap();
            entry.put("tag", tag);
            entry.put("text", text);
            entry.put("timestamp", timestamp);
            queue.add(entry);
        } catch (Exception ex) {
            Log.e("RemoteLogger", "Exception in addMessage", ex);
        }
    }

    private void sendLogs() {
        synchronized(this) {
            if (pendingLogs.size() == 0) {
                return;
            }
        }

        ApiRequest request =
            new ApiRequest<>(
                "logger",
                ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.rawBuilder(),
                "force_skip_cache",
                null
            );
        request.putParam("login_identity", loginIdentity);
        synchronized(this) {
            request.putParam("loglines", pendingLogs);
        }
        String requestData = request.buildRequestString();
        // The pending list is serialized into requestData before it is cleared, so clearing does
        // not remove lines from the payload being sent.
        synchronized(this) {
            pendingLogs.clear();
        }

        try {
            JSONObject json = new JSONObject(requestData);
            LogSender sender =
                new LogSender(
                    json,
                    new ResponseCallback() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                new StringBuilder().append("response : ").append(json.toString());
                            } catch (Exception ex) {
                                Log.e("RemoteLogger", ex.getMessage());
                            }
                        }
                    }
                );
            // lastSendTime is set before the send starts, so the ten-minute interval counts from
            // the attempt, whatever the response.
            lastSendTime = TimeProvider
                .getInstance()
                .getCurrentTime();
            sender.configure(
                serverUrl,
                5000,
                true,
                apiKey
            );
            sender.execute();
        } catch (final Exception ex) {
            Log.e("RemoteLogger", "Exception in sendLogs", ex);
        }
    }

    public synchronized void flushIfDue() {
        if (!enabled) {
            if (flushTask != null) {
                handler.removeCallbacks(flushTask);
            }
            return;
        }

        String currentLoginIdentity = WalletSdk
            .getInstance()
            .getConsumerSession()
            .getLoginIdentity();
        boolean flush = false;
        // Null-safe comparison. loginIdentity starts as "", so the first call with a non-empty
        // session identity stores it and forces a send.
        if (loginIdentity == null ? currentLoginIdentity != null : !loginIdentity.equals(currentLoginIdentity)) {
            loginIdentity = currentLoginIdentity;
            flush = true;
        }

        // Sends when more than 600000 ms (ten minutes) have passed since lastSendTime.
        if (lastSendTime + 600000L < TimeProvider
            .getInstance()
            .getCurrentTime()) {
            flush = true;
        }

        if (pendingLogs.size() > 100) {
            flush = true;
        }

        if (flush) {
            sendLogs();
        } else if (flushTask != null) {
            handler.removeCallbacks(flushTask);
            handler.postDelayed(flushTask, 600000L);
        }
    }

    /**
     * Stores the key and URL that sendLogs reads on each send. When logging is enabled, it also
     * creates a new flushTask.
     */
    public void configure(String loggerKey, String loggerUrl) {
        apiKey = loggerKey;
        serverUrl = loggerUrl;
        if (enabled) {
            flushTask = new Runnable() {
                @Override
                public void run() {
                    flushIfDue();
                }
            };
        }
    }

    public void log(String autoKey, String text) {
        synchronized(this) {
            if (enabled) {
                String sessionStore = WalletSdk
                    .getInstance()
                    .getConsumerSession()
                    .getLoginIdentity();
                // Lines are dropped, not queued, while the session has no login identity.
                if (sessionStore != null && !sessionStore.isEmpty()) {
                    synchronized(this) {
                        appendMessage(autoKey, text, pendingLogs);
                    }
                    flushIfDue();
                }
            }
        }
    }

    /**
     * Disabling removes the scheduled flushTask but keeps queued lines. They go out on a later
     * flush after logging is enabled again.
     */
    public void setEnabled(boolean enabled) {
        new StringBuilder().append("Logger setEnabled :").append(enabled);
        this.enabled = enabled;
        if (enabled) {
            flushTask = new Runnable() {
                @Override
                public void run() {
                    flushIfDue();
                }
            };
        } else {
            cancelScheduledFlush();
        }
    }

    public void cancelScheduledFlush() {
        if (flushTask != null) {
            handler.removeCallbacks(flushTask);
        }
    }
}
