/*
 * Decides whether the device is online by combining Android's ConnectivityManager with the mode
 * stored in OnlineStatus. Connectivity checks can only lower the answer: a missing or unconnected
 * network sets "offline_mode" and returns false. Otherwise the answer is the stored mode, so a
 * device with a working network still reports offline until some other code sets "online_mode".
 * Also reports whether background data is restricted. Every method is static synchronized, so all
 * calls share the class lock.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

public class NetworkStatus {

    public static synchronized boolean isOnline(Context context) {
        // API 23 added getActiveNetwork and NetworkCapabilities; older releases use the deprecated
        // NetworkInfo path.
        if (Build.VERSION.SDK_INT >= 23) {
            return isOnlineApi23(context);
        } else {
            return isOnlineLegacy(context);
        }
    }

    private static synchronized boolean isOnlineApi23(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                if (cm != null) {
                    Network activeNetwork = cm.getActiveNetwork();
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                    // With no active network the capabilities are null, which counts as offline.
                    if (capabilities == null) {
                        OnlineStatus.getInstance().setMode("offline_mode");
                        return false;
                    }
                    boolean isVpnConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    boolean isConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    // A VPN transport also counts as connected, even without Wi-Fi, cellular or
                    // Ethernet.
                    isConnected = isConnected || isVpnConnected;

                    if (!isConnected) {
                        OnlineStatus.getInstance().setMode("offline_mode");
                        return false;
                    }
                }
            } catch (NullPointerException e) {
            }
        }
        return OnlineStatus.getInstance().getMode().equals("online_mode");
    }
    
    @SuppressWarnings("deprecation")
    private static synchronized boolean isOnlineLegacy(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                if (connectivity == null ||
                    connectivity.getActiveNetworkInfo() == null) {
                    OnlineStatus.getInstance().setMode("offline_mode");
                    return false;
                }
                // A network that is present but not connected also forces "offline_mode".
                if (!connectivity.getActiveNetworkInfo().isConnected()) {
                    OnlineStatus.getInstance().setMode("offline_mode");
                    return false;
                }
            } catch (NullPointerException e) {
            }
        }
        return OnlineStatus.getInstance().getMode().equals("online_mode");
    }

    /**
     * Returns true only for RESTRICT_BACKGROUND_STATUS_ENABLED. Before Android N (API 24), without
     * a ConnectivityManager, or for a null context it returns false.
     */
    public static synchronized boolean isBackgroundRestricted(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return false;
                }
                if (cm == null) {
                    return false;
                }
                switch (cm.getRestrictBackgroundStatus()) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        Log.w("NetworkStatus",
                                "Restrict background: ENABLED -> restricted!");
                        result = true;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        // Restrict background: app on the whitelist -> not restricted
                        result = false;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        //  Restrict background: DISABLED
                        result = false;
                        break;
                    default:
                        result = false;
                }
            } catch (NullPointerException e) {
            }
        }
        return result;
    }
}
