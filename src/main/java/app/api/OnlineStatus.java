/*
 * Singleton holding the process-wide "online_mode" or "offline_mode" string, and running a
 * reference-counted periodic ping on the main looper. The first retain pings at once. Each ping
 * result updates the mode and schedules the next ping 60 s later, or 10 s after a failure, for as
 * long as the count stays above zero. A release that brings the count to zero cancels the pending
 * ping.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callback.ConnectionListener;

import app.account.WalletSdk;
import app.model.ApiResponse;

public class OnlineStatus {

    private static OnlineStatus instance;

    private boolean pingDone = false;
    private boolean pinging = false;

    private int refCount = 0;

    private String mode = "online_mode";
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            startPing();
        }
    };

    private OnlineStatus() {}

    public synchronized static OnlineStatus getInstance() {
        if (instance == null) {
            instance = new OnlineStatus();
        }
        return instance;
    }

    private void startPing() {
        pinging = true;
        WalletSdk.getInstance().checkOnline(new ConnectionListener() {
            @Override
            public boolean onOffline(ApiResponse message) {
                Log.e("Online", "Ping failed");
                // Result code 1 maps to -1: go offline and retry in 10 s. Any other code maps to
                // 0, which leaves the mode alone and waits 60 s.
                applyPingResult(message.getResultCode() == 1 ? -1 : 0);
                return true;
            }

            @Override
            public void onOnline() {
                applyPingResult(1);
            }
        });
    }

    private synchronized void applyPingResult(int status) {
        pinging = false;
        pingDone = true;
        long interval = 60 * 1000;
        if (status == 1) {
            setMode("online_mode");
        }
        if (status < 0) {
            setMode("offline_mode");
            interval = 10_000;
        }
        // Removing before posting keeps at most one ping pending.
        handler.removeCallbacks(pingRunnable);
        if (refCount > 0) {
            handler.postDelayed(pingRunnable, interval);
        }
    }

    public synchronized void retain() {
        refCount++;
        // While a ping is in flight, retain only counts. The result handler then sees the new
        // count and schedules the next ping.
        if (pinging) {
            return;
        }
        // Only the step from 0 to 1 pings right away, and it does so on the caller's thread by
        // running the runnable directly.
        if (refCount == 1) {
            handler.removeCallbacks(pingRunnable);
            pingRunnable.run();
        }
    }

    public String getMode() {
        return mode == null ? "" : mode;
    }

    public boolean isPingDone() {
        return pingDone;
    }

    public synchronized void release() {
        refCount--;
        // Clamped at 0 so extra releases cannot leave a negative count. A ping already in flight
        // still sets the mode but does not reschedule.
        if (refCount <= 0) {
            refCount = 0;
            handler.removeCallbacks(pingRunnable);
        }
    }

    public synchronized void setMode(String mode) {
        // A null mode is ignored.
        if (mode != null && !this.mode.equals(mode)) {
            this.mode = mode;
        }
    }
}
