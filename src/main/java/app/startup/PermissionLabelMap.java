/*
 * Lazily builds and caches a map from Android permission names to the string resource ids of their
 * labels. Later calls return the same map instance. A permission that is not listed gives null
 * from get.
 */
package app.startup;

import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

public class PermissionLabelMap {
    /**
     * The cache is not synchronized, so two threads calling at once on the first use can each
     * build a map.
     */
    private static HashMap<String, Integer> permissionLabels;
    public static HashMap<String, Integer> getPermissionLabels() {
        if(permissionLabels != null) {
            return permissionLabels;
        }

        permissionLabels = new HashMap();
        permissionLabels.put("android.permission.READ_CONTACTS", R.string.permission_READ_CONTACTS);
        permissionLabels.put("android.permission.GET_ACCOUNTS", R.string.permission_GET_ACCOUNTS);
        permissionLabels.put("android.permission.INTERNET", R.string.permission_INTERNET);
        permissionLabels.put("android.permission.ACCESS_FINE_LOCATION", R.string.permission_ACCESS_FINE_LOCATION);
        permissionLabels.put("android.permission.ACCESS_NETWORK_STATE", R.string.permission_ACCESS_NETWORK_STATE);
        permissionLabels.put("android.permission.NFC", R.string.permission_NFC);
        permissionLabels.put("android.permission.CAMERA", R.string.permission_CAMERA);
        return permissionLabels;
    }
}
