package config;

import java.util.Properties;

/**
 * Addresses this build uses besides the backend, read from the same asset file as FeatureFlags.
 */
public class AppSettings {
    private static AppSettings instance;
    private Properties properties;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /** URL of the service alerts feed. */
    public synchronized String getAlertsUrl() {
        if (properties == null) {
            properties = FeatureFlags.load();
        }
        return properties == null ? "" : properties.getProperty("alerts_url", "");
    }
}
