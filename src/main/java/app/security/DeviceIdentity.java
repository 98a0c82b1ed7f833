package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Per-install identity: a random id made on first use and kept in the app's preferences, plus the
 * device model and Bluetooth name that go into the user agent.
 */
public class DeviceIdentity {
    private final String deviceId;
    private final String bluetoothName;

    public DeviceIdentity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceIdentity", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
        String name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        bluetoothName = name == null ? "" : name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModelSuffix() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public String getBluetoothNameSuffix() {
        return bluetoothName;
    }

    public String getIdentityString() {
        return deviceId + ":" + getDeviceModelSuffix();
    }
}
