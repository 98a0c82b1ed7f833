/*
 * Polls on the main looper every 200 ms until OnlineStatus reports its ping done or 5000 ms have
 * passed, then asks WalletSdk for the online state. The answer goes to the NetworkCheckListener as
 * onConnected or onDisconnected. start posts the first run; cancel removes pending runs and calls
 * release on OnlineStatus, while stop calls retain.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.account.WalletSdk;
import app.api.OnlineStatus;
import app.model.ApiResponse;
import app.callback.ConnectionListener;

/**
 * Waits up to about 5 s for the OnlineStatus ping to finish, then asks WalletSdk whether the app is
 * online and reports the result to the listener on the main thread.
 */
public class NetworkCheckTask implements Runnable {

    private NetworkCheckListener listener;

    /**
     * Grows in 200 ms steps and is never reset, so after 25 waits a reused task goes straight to
     * the online check.
     */
    private long elapsedMillis = 0;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void stop() {
        OnlineStatus onlineStatus = OnlineStatus.getInstance();
        onlineStatus.retain();
    }

    public synchronized void start() {
        handler = new Handler(Looper.getMainLooper());
        handler.post(this);
    }

    public void cancel() {
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        OnlineStatus onlineStatus = OnlineStatus.getInstance();
        onlineStatus.release();
    }

    public void setListener(NetworkCheckListener listener) {
        this.listener = listener;
    }

    public interface NetworkCheckListener {
        void onConnected();
        void onDisconnected();
    }

    @Override
    public synchronized void run() {
        OnlineStatus onlineStatus = OnlineStatus.getInstance();

        if (onlineStatus.isPingDone() || elapsedMillis >= 5000) {
            WalletSdk.getInstance().checkOnline(new ConnectionListener() {
                private void notifyDisconnected() {
                    // listener is called without a null check, so setListener must be called
                    // before the check finishes.
                    listener.onDisconnected();
                }

                private void notifyConnected() {
                    listener.onConnected();
                }

                @Override
                public void onOnline() {
                    Context context = WalletSdk.getInstance().getContext();
                    if (context != null) {
                        // Results are posted to the main looper of WalletSdk's context; when that
                        // context is null, no result is reported.
                        new Handler(context.getMainLooper()).post(() -> notifyConnected());
                    }
                }

                @Override
                public boolean onOffline(ApiResponse apiResponse) {
                    Context context = WalletSdk.getInstance().getContext();
                    if (context != null) {
                        new Handler(context.getMainLooper()).post(() -> notifyDisconnected());
                    }
                    return true;
                }
            });
        } else {
            // Wait for the network check to finish
            elapsedMillis += 200;
            new StringBuilder().append("Waiting for network check to finish. Elapsed ").append(elapsedMillis);
            handler.postDelayed(this, 200);
        }
    }
}
