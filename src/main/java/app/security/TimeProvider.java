/*
 * Supplies the current time anchored to a server timestamp, so within one boot the result does not
 * follow changes to the device clock. updateFromJson stores that timestamp in SharedPreferences
 * with the device uptime and boot count at storage time. getCurrentTime then adds the uptime
 * elapsed since then. init(Context) must run before any time method, because the preference and
 * resolver fields are null until it does. Times are written and parsed as "yyyy-MM-dd HH:mm:ss" in
 * UTC.
 */
package app.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class TimeProvider {
    private static TimeProvider instance = null;
    private SharedPreferences timeStampPrefs = null;
    private SharedPreferences uptimePrefs = null;
    private ContentResolver resolver = null;
    /**
     * Set by each getCurrentTime call: true when the last call fell back to the device clock.
     */
    private boolean usingSystemTime = false;


    protected TimeProvider() {
    }

    public static synchronized TimeProvider getInstance() {
        if (instance == null) {
            instance = new TimeProvider();
        }
        return instance;
    }

    private synchronized String getStoredTimeStamp() {
        return this.timeStampPrefs.getString("timeStamp", "");
    }

    private synchronized long getStoredUpTime() {
        return this.uptimePrefs.getLong("deviceUpTime", 0L);
    }

    /**
     * Returns -1 when the setting is absent; two -1 values still compare equal in getCurrentTime.
     */
    private int getBootCount() {
        return Settings.Global.getInt(this.resolver, Settings.Global.BOOT_COUNT, -1);
    }

    private synchronized void storeTimeStamp(String timeStamp) {
        if (timeStamp == null || timeStamp.isEmpty()) {
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // The uptime and boot count are stored right after, so they describe the same moment.
        this.timeStampPrefs.edit().putString("timeStamp", timeStamp).apply();
        this.storeUpTime();
        new StringBuilder().append("Stored timeStamp ").append(timeStamp);
    }

    private synchronized void storeUpTime() {
        long upTime = SystemClock.elapsedRealtime();
        this.uptimePrefs.edit().

                putLong("deviceUpTime", upTime)
                .putInt("bootCount", getBootCount())
                .
                
                apply();
    }

    public boolean isUsingSystemTime() {
        return usingSystemTime;
    }

    /**
     * Each call returns a new instance, so no SimpleDateFormat is shared between threads.
     */
    public SimpleDateFormat createDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
    public synchronized long getCurrentTime() {
        long timeStampMs = parseTime(getStoredTimeStamp());
        long upTimeOfTimeStampArrival = getStoredUpTime();


        // Example: a stored timestamp that parses to T ms, a stored uptime of 5000 ms and an
        // uptime now of 65000 ms on the same boot give T + 60000. The check that upTimeNow is not
        // below the stored uptime rejects an uptime that went backwards.
        long upTimeNow = SystemClock.elapsedRealtime();
        // elapsedRealtime restarts on reboot, so the boot count differs from the stored one. Before any
        // timestamp is stored, the stored uptime is 0. In both cases device time is used and
        // usingSystemTime is set.
        if (upTimeOfTimeStampArrival > 0 && upTimeNow >= upTimeOfTimeStampArrival
                && getBootCount() == this.uptimePrefs.getInt("bootCount", -1)) {
            this.usingSystemTime = false;
            return timeStampMs + (upTimeNow - upTimeOfTimeStampArrival);
        }

        android.util.Log.e("TimeStamp", "cannot get current time because of device is re-booted");
        android.util.Log.e("TimeStamp", "upTimeOfTimeStampArrival " + upTimeOfTimeStampArrival);
        android.util.Log.e("TimeStamp", "upTimeNow " + upTimeNow);
        long now = System.currentTimeMillis();
        android.util.Log.e("TimeStamp", "returning system time:  " + now);
        this.usingSystemTime = true;
        return now;
    }

    public String getCurrentTimeString() {
        return formatTime(this.getCurrentTime());
    }

    public void init(Context context) {
        this.timeStampPrefs = context.getSharedPreferences("timeStamp", 0);
        this.uptimePrefs = context.getSharedPreferences("deviceUpTime", 0);
        this.resolver = context.getContentResolver();
    }

    /**
     * Returns "" for zero or negative times, so a failed parse (which gives 0) formats as an empty
     * string.
     */
    public String formatTime(long unixTimeMs) {
        String timeString = "";
        if (unixTimeMs > 0) {
            try {
                SimpleDateFormat format = createDateFormat();
                timeString = format.format(unixTimeMs);
            } catch (Exception ex) {
                Log.e("longToString", "" + ex.getMessage());
            }
        }
        return timeString;
    }

    public synchronized void updateFromJson(JSONObject json) {
        // optString gives "" when the key is missing, and storeTimeStamp ignores empty values, so
        // the stored anchor is kept.
        storeTimeStamp(json.optString("timestamp"));
    }

    /**
     * Returns 0 for null, empty or unparsable input; getCurrentTime then adds only the elapsed
     * uptime to 0.
     */
    public long parseTime(String timeString) {
        long unixTimeMs = 0;
        if (timeString != null && !timeString.isEmpty()) {
            try {
                SimpleDateFormat format = createDateFormat();
                Date date = format.parse(timeString);
                unixTimeMs = date.getTime();
            } catch (Exception ex) {
                Log.e("stringToLong", "" + ex.getMessage());
            }
        }
        return unixTimeMs;
    }

}
