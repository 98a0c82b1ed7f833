/*
 * Reports whether mobile data is connected, not whether any network is. From API 23 an active
 * network with cellular transport counts at once. Otherwise, and on every call below API 23, the
 * TYPE_MOBILE NetworkInfo decides, so a phone on Wi-Fi gives true only when mobile data is also
 * up.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Objects;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return isMobileDataConnected(cm);
            }
            else {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    }
                }
            }

            return isMobileDataConnected(cm);
        }
        return false;
    }

    private static boolean isMobileDataConnected(ConnectivityManager cm) {
        if (cm != null) {
            try {
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A missing mobile NetworkInfo makes requireNonNull throw, which the catch turns
                // into false.
                return Objects.requireNonNull(networkInfo).isConnected();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
