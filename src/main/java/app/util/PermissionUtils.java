package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionUtils handles all things permission related.
 *
 */
public class PermissionUtils {

    /**
     * Get a list of neededs permissions from the set of requested permissions.
     * Permissions for which the never ask flag is true will not appear in the
     * returned list.
     *
     * @param app                 Application Instance
     * @param requestedPermission Permissions requested by the app
     * @return List of needed permissions.
     */
    public static List<String> getNeededPermissions(Application app, String[] requestedPermission) {
        // The result only ever holds ACCESS_FINE_LOCATION, once for each time it appears in the
        // input.
        List<String> permissions = new ArrayList<>();

        // Null or empty input yields an empty list.
        if (requestedPermission != null && requestedPermission.length > 0) {
            // A null element throws NullPointerException at isEmpty.
            for (String permission : requestedPermission) {
                //really empty string came
                if (permission.isEmpty()) {
                    continue;
                }

                // The never-ask flag is checked before the grant state, so a flagged permission is
                // always left out.
                if (isNeverAskPermission(app, permission)) {
                    // If some permission is set to never ask
                    // then it must be excluded from the list of needed permissions and
                    // we should move on the next one
                    new StringBuilder().append("getNeededPermissionsList: never ask permission for ").append(permission);
                } else if (ContextCompat.checkSelfPermission(app, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Not granted yet and not marked never ask; only fine location
                    // is added to the list
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new StringBuilder().append("getNeededPermissionsList: permission needed ").append(permission);
                        permissions.add(permission);
                    }
                }
            }
        }
        return permissions;
    }

    /**
     * Return an array filled with the requested permissions required for
     * correct running of this application.
     *
     * @param app Application Instance
     * @return Array of requested permissions.
     */
    public static String[] getRequestedPermissions(Application app) {
        String[] reqPermissions = new String[0];
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none. getNeededPermissions
            // accepts null.
            reqPermissions = pInfo.requestedPermissions;
        } catch (Exception e) {
            // If the lookup fails, the empty array is returned.
            e.printStackTrace();
        }
        return reqPermissions;
    }

    /**
     * Checks if a permission is set to never ask.
     *
     * @param permission The permission to check on.
     * @return True if the never ask flag is set.
     */
    public static boolean isNeverAskPermission(Application app, String permission) {
        SharedPreferences sharedPref = app.getSharedPreferences(
                "PERMISSIONS", Context.MODE_PRIVATE);
        // Flags are stored in the "PERMISSIONS" preferences, keyed by permission name. An unknown
        // permission reads as false.
        boolean value = sharedPref.getBoolean(permission, false);
        if (value) {
            new StringBuilder().append("Never ask permission for ").append(permission).append(" ").append(value);
        }
        return value;
    }

    /**
     * Asks for the needed permission. It will use the Android framework mechanism
     * to present a dialog to user from which user driven actions will decide the
     * result.
     *
     * @param activity   Your application activity from which you ask for permissions.
     * @param neededList List of the to be asked permissions.
     */
    public static void requestPermissions(Activity activity, List<String> neededList) {
        // An empty list sends no request. The result callback receives request code 1.
        if (neededList.size() > 0) {
            String[] permissions = new String[neededList.size()];
            for (int i = 0; i < neededList.size(); i++) {
                permissions[i] = neededList.get(i);
            }
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    /**
     * Store the never ask state of a given permission.
     *
     * @param permission  The permission to store the state for.
     * @param neverAsk    The flag itself to store.
     */
    public static void setNeverAskPermission(Application app, String permission, boolean neverAsk) {
        new StringBuilder().append("setNeverAskPermission ").append(permission).append(" ").append(neverAsk);
        SharedPreferences sharedPref = app.getSharedPreferences(
                "PERMISSIONS", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but isNeverAskPermission sees the new value at
        // once.
        sharedPref.edit().putBoolean(permission, neverAsk).apply();
    }
}
