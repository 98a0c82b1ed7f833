/*
 * Tracks an inactivity PIN lock in the consumer session's user cache: timeout holds minutes and
 * timeStamp holds the last activity time. A lock exists while timeout is stored. setLockTimeout
 * creates it and broadcasts APP_PIN_LOCK once; updateTimeStamp records activity; isLockExpired
 * compares the elapsed time with the timeout; unlock removes the timeout and broadcasts that the
 * lock is disabled.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import app.account.WalletSdk;
import app.auth.LocalPrefs;
import app.security.TimeProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PinLockManager {
    private static PinLockManager instance = null;
    /**
     * Static, so it is shared by every caller. It stops setLockTimeout from broadcasting again
     * until unlock clears it.
     */
    private static boolean pinLockSent = false;

    private PinLockManager() {

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
     */
    private void sendLockBroadcast(Context context, boolean enabled) {
        Intent intent = new Intent("APP_PIN_LOCK");
        intent.putExtra("APP_PIN_LOCK_ENABLED", enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public synchronized static PinLockManager getInstance() {
        if (instance == null) {
            instance = new PinLockManager();
        }
        return instance;
    }

    public synchronized boolean isLockExpired() {
        WalletSdk app = WalletSdk.getInstance();
        LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
        if (localPrefs.contains("timeout")) {
            long timeStamp = localPrefs.getLong("timeStamp", 0);
            // The timeout is in minutes and is converted to milliseconds. For example, with
            // timeout 5 and a timestamp 301000 ms old, 301000 > 300000 and the lock has expired. A
            // timeStamp of 0, as written by resetTimeStamp, makes the elapsed time the full clock
            // value, so the lock counts as expired.
            long timeout = localPrefs.getInt("timeout", 0);
            if ((TimeProvider.getInstance().getCurrentTime()-timeStamp)>(timeout*60*1000)) return true;
        }
        return false;
    }

    public synchronized void unlock(Context context) {
        WalletSdk app = WalletSdk.getInstance();
        LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
        localPrefs.remove("timeout");
        localPrefs.ensureOpen(context);
        PinLockManager.pinLockSent = false;
        sendLockBroadcast(context, false);
    }

    public synchronized int getLockTimeout() {
        // Stays -1 when no lock is set.
        int retval = -1;
        WalletSdk app = WalletSdk.getInstance();
        LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
        if (localPrefs.contains("timeout")) {
            retval = localPrefs.getInt("timeout", -1);
        }
        return retval;
    }

    public synchronized boolean isLockSet() {
        WalletSdk app = WalletSdk.getInstance();
        LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
        return localPrefs.contains("timeout");
    }

    public synchronized void resetTimeStamp() {
        WalletSdk app = WalletSdk.getInstance();
        LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
        localPrefs.putLong("timeStamp", 0);
    }

    public synchronized void setLockTimeout(Context context, int timeout) {
        // Negative values are ignored and leave any existing lock in place; 0 is accepted.
        if (timeout > -1) {
            //set lock timeout
            WalletSdk app = WalletSdk.getInstance();
            LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
            localPrefs.ensureOpen(context);
            localPrefs.putInt("timeout", timeout);
            if (!PinLockManager.pinLockSent) {
                sendLockBroadcast(context, true);
                PinLockManager.pinLockSent = true;
            }
        }
    }

    public synchronized void updateTimeStamp() {
        WalletSdk app = WalletSdk.getInstance();
        LocalPrefs localPrefs = app.getConsumerSession().getUserCache();
        // Records activity only while a lock exists.
        if (localPrefs.contains("timeout")) localPrefs.putLong("timeStamp", TimeProvider.getInstance().getCurrentTime());
    }
}
