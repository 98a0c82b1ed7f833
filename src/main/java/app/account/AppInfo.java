package app.account;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform facts for user agents and the permission request codes the app asks with.
 */
public final class AppInfo {
    /** Android version put into user agents. */
    public static final String PLATFORM = Build.VERSION.RELEASE;

    /** Permission name to request code. */
    public static final Map<String, Integer> permissionCodes = new HashMap<>();
    /** Request code to permission name. */
    public static final Map<Integer, String> permissionNames = new HashMap<>();

    static {
        String[] permissions = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA",
                "android.permission.READ_CONTACTS",
                "android.permission.GET_ACCOUNTS",
                "android.permission.NFC"};
        for (int i = 0; i < permissions.length; i++) {
            permissionCodes.put(permissions[i], i + 1);
            permissionNames.put(i + 1, permissions[i]);
        }
    }

    private AppInfo() {
    }
}
