/*
 * Lazily created singleton that listens for Android location updates and keeps the latest accepted
 * fix as a flat string map (PROVIDER, ACCURACY, LONGITUDE, LATITUDE, TIMESTAMP) in a static field.
 * init must run first to obtain the LocationManager. After that, getLocationData and the provider
 * callbacks call updateFromProviders, which polls the passive, network and gps providers at most
 * every 2, 5 and 10 minutes. Each fix, whether polled or delivered to onLocationChanged, must pass
 * isBetterLocation in updateLocation before the map is rewritten. Mock fixes and disabled
 * providers clear the map when it came from that provider, and stop/resume toggle a paused flag
 * that blocks polling.
 */
package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.account.WalletSdk;

public class LocationFinder implements LocationListener {

    public static synchronized LocationFinder getInstance() {
        if (LocationFinder.instance == null) {
            LocationFinder.instance = new LocationFinder();
        }
        return LocationFinder.instance;
    }
    protected LocationFinder() {
    }
    private boolean equalsNullable(String s1, String s2) {
        if (s1 == null)
            return s2 == null;
        return s1.equals(s2);
    }
    /**
     * The map is filled only together with PROVIDER, whose value is always network or gps, so a
     * call with passive or any other name never clears it.
     */
    private void clearIfProvider(String provider) {
        if (LocationFinder.locationData.isEmpty()) return;
        String oldProvider = LocationFinder.locationData.get("PROVIDER");
        if (oldProvider.equals(provider)) {
            LocationFinder.locationData.clear();
            this.lastLocation = null;
        }
    }
    @SuppressLint("MissingPermission")
    private boolean isMockLocation(final LocationManager locationManager, String provider) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && location.isFromMockProvider()) {
                    Log.e("LocationFinder", "Location from a mock provider");
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }
    /**
     * Keeps the fix as lastLocation once isBetterLocation accepts it, even if the fix is then too
     * old to publish. Providers other than network and gps, such as passive, are reported as
     * network.
     */
    private synchronized void updateLocation(Location newer) {
        if (!isBetterLocation(newer, this.lastLocation)) return;
        this.lastLocation = newer;
        String provider = newer.getProvider().intern();
        if (!provider.equals(LocationManager.NETWORK_PROVIDER) && !provider.equals(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        LocationFinder.locationData.clear();
        long tm = newer.getTime();
        final long currentTm = TimeProvider.getInstance().getCurrentTime();
        // Only fixes within 24 hours (86,400,000 ms) of TimeProvider's clock, in either direction,
        // are published. An older fix leaves the map empty, because it was cleared just above.
        if (Math.abs(currentTm - tm) < 86400000) {
            LocationFinder.locationData.put("PROVIDER", provider);
            String accurSt = "";
            if (newer.hasAccuracy()) {
                accurSt = Integer.toString((int) newer.getAccuracy());
            }
            LocationFinder.locationData.put("ACCURACY", accurSt);
            // Formats with up to seven decimals and US symbols; the replacements turn any comma
            // separator or Unicode minus sign into plain ASCII.
            LocationFinder.locationData.put("LONGITUDE",
                    LocationFinder.coordinateFormat.format(this.lastLocation.getLongitude()).replaceAll(",", ".").replaceAll("\u2212", "-"));
            LocationFinder.locationData.put("LATITUDE",
                    LocationFinder.coordinateFormat.format(this.lastLocation.getLatitude()).replaceAll(",", ".").replaceAll("\u2212", "-"));

            // TIMESTAMP is left out when formatTime returns an empty string.
            String time_ts = TimeProvider.getInstance().formatTime(tm);
            if (!time_ts.isEmpty()) {
                LocationFinder.locationData.put("TIMESTAMP", time_ts);
            }
        }
    }

    private Location requestLocation(String provider) {
        Location result = null;
        // Below Android Q, a single update is requested through this listener. From R on,
        // getCurrentLocation is used; on Q itself, tryProviderNewApi issues no request and only
        // reads the last known location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result = tryProviderLegacy(provider);
        } else {
            result = tryProviderNewApi(provider);
        }

        return result;
    }

    /**
     * Returns the cached last known location at once; the requested update arrives later on the
     * main looper through onLocationChanged. A disabled provider or a mock last fix clears the map
     * if it came from this provider and returns null, as do errors.
     */
    private Location tryProviderLegacy(final String provider) {
        Location newer = null;
        try {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                if (!isMockLocation(locationManager, provider)) {
                    return locationManager.getLastKnownLocation(provider);
                }
            }
            clearIfProvider(provider);
        } catch (SecurityException ex) {
            Log.e("LocationFinder", "No rights to access location", ex);
        } catch (Exception ex) {
            Log.e("LocationFinder", "No rights to access location", ex);
        }
        return newer;
    }

    private Location tryProviderNewApi(final String provider) {
        Location newer = null;
        try {
            if (locationManager.isProviderEnabled(provider)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Consumer<Location> consumer = new Consumer<Location>() {
                        @Override
                        public void accept(Location location) {
                            onLocationChanged(location);
                        }
                    };
                    // The fresh fix is delivered on the executor thread to the synchronized
                    // onLocationChanged rather than returned here.
                    locationManager.getCurrentLocation(provider, null, executor, consumer);
                }
                if (!isMockLocation(locationManager, provider)) {
                    return locationManager.getLastKnownLocation(provider);
                }
            }
            clearIfProvider(provider);
        } catch (SecurityException ex) {
            Log.e("LocationFinder", "No rights to access location", ex);
        } catch (Exception ex) {
            Log.e("LocationFinder", "No rights to access location", ex);
        }
        return newer;
    }

    private void refreshCache() {
        if (LocationFinder.locationData.isEmpty()) return;
    }

    /**
     * Each provider is queried only after its interval (passive 120 s, network 300 s, gps 600 s)
     * since its last non-null result. A later provider's result replaces an earlier one, so in one
     * pass gps wins over network, and network over passive. Only that winner is offered to
     * updateLocation. Returns early without fine-location permission, while paused, or when there
     * is no LocationManager, as happens before init or after onProviderDisabled drops it.
     */
    private synchronized void updateFromProviders() {
        if (!WalletSdk.getInstance().hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            android.util.Log.e("LocationFinder", "No rights to access location");
            return;
        }
        if (this.paused) return;
        final long currentTm = System.currentTimeMillis();
        Location newer = null;
        if (this.locationManager == null) return;
        if (this.locationManager.isProviderEnabled("passive") && currentTm > this.lastPassiveTime + 120000) {
            Location location = requestLocation("passive");
            if (location != null) {
                this.lastPassiveTime = currentTm;
                newer = location;
            }
        }
        if (this.locationManager.isProviderEnabled("network") &&
                currentTm > this.lastNetworkTime + 300000) {
            Location location = requestLocation("network");
            if (location != null) {
                this.lastNetworkTime = currentTm;
                newer = location;
            }
        }
        if (this.locationManager.isProviderEnabled("gps")) {
            if (currentTm > this.lastGpsTime + 600000 ) {
                Location location = requestLocation("gps");
                if (location != null) {
                    this.lastGpsTime = currentTm;
                    newer = location;
                }
            }
        }
        if (newer != null) {
            updateLocation(newer);
            refreshCache();
        }
    }
    /**
     * Returns a copy of the shared static map taken at the time of the call.
     */
    public synchronized HashMap<String, String> getLocationData() {
        // Polling first means a call can refresh the map, subject to the throttles, before the
        // copy is taken.
        updateFromProviders();
        refreshCache();
        return new HashMap<String, String>(LocationFinder.locationData);
    }
    /**
     * Stores a manager only when none is held, then polls once.
     */
    public void init(Context context) {
        Context appContext = context.getApplicationContext();

        if (this.locationManager == null) {
            this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        updateFromProviders();
    }
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        long ms = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = ms > 2 * 60 * 1000;
        boolean isSignificantlyOlder = ms < -2 * 60 * 1000;
        boolean isNewer = ms > 0;

        // If it's been more than two minutes
        // since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = this.equalsNullable(location.getProvider(),currentBestLocation.getProvider());

        // Determine if the new location fix is better
        if (isMoreAccurate) return true;
        else if (isNewer && !isLessAccurate) return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
        return false;
    }
    /**
     * removeUpdates cancels pending single-update requests on this listener, and paused makes
     * updateFromProviders return early.
     */
    public synchronized void stop() {
        this.paused = true;

        if (this.locationManager != null)
            this.locationManager.removeUpdates(this);
    }
    /**
     * Only clears the flag and does not poll; polling restarts on the next getLocationData or
     * provider callback.
     */
    public synchronized void resume() {
        this.paused = false;
    }
    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    if (location.isFromMockProvider()) {
                        Log.e("LocationFinder", "Location from a mock provider.");
                        this.clearIfProvider(location.getProvider().intern());
                        return;
                    }
                } catch (Exception ex) {
                }
            }
            refreshCache();
            this.updateLocation(location);
            refreshCache();
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.updateFromProviders();
    }
    @Override
    public void onProviderEnabled(String provider) {
        this.updateFromProviders();
    }
    @Override
    public synchronized void onProviderDisabled(String provider) {
        if (!LocationFinder.locationData.isEmpty()) {
            String oldProvider = LocationFinder.locationData.get("PROVIDER");
            if (oldProvider.equals(provider)) {
                this.lastLocation = null;
                LocationFinder.locationData.clear();
                this.locationManager = null;
            }
        }
        this.updateFromProviders();
    }
    private static final DecimalFormat coordinateFormat = new DecimalFormat("#.#######", new DecimalFormatSymbols(Locale.US));
    private static LocationFinder instance = null;
    /**
     * Static and shared by every instance. Every write happens inside a synchronized method, and
     * getLocationData hands out copies.
     */
    private static HashMap<String, String> locationData = new HashMap<String, String>();
    private LocationManager locationManager = null;
    private Location lastLocation = null;
    /**
     * Times of the last non-null poll per provider, from System.currentTimeMillis; the initial 0
     * lets the first poll run at once.
     */
    private long lastPassiveTime = 0;
    private long lastGpsTime = 0;
    private long lastNetworkTime = 0;
    private boolean paused = false;
    /**
     * Runs getCurrentLocation callbacks. With an unbounded queue, only the two core threads are
     * ever started.
     */
    private final Executor executor = new ThreadPoolExecutor(2, 4, 0L, TimeUnit.MILLISECONDS, new
            LinkedBlockingQueue<Runnable>());
}
