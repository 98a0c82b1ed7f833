package config;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import app.account.WalletSdk;

/**
 * Feature switches of this build, read from the asset file "app_settings.properties" (key=value;
 * booleans "true"/"false", lists comma separated).
 */
public class FeatureFlags {
    static final String SETTINGS_FILE = "app_settings.properties";
    private static FeatureFlags instance;
    private Properties properties;

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
        return instance;
    }

    static synchronized Properties load() {
        Properties props = new Properties();
        Context context = WalletSdk.getInstance().getContext();
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            props.load(in);
        } catch (Exception e) {
            Log.e("FeatureFlags", "cannot read " + SETTINGS_FILE, e);
        }
        return props;
    }

    private synchronized String value(String key) {
        if (properties == null) {
            properties = load();
        }
        return properties == null ? null : properties.getProperty(key);
    }

    public boolean isEnabled(String key) {
        return Boolean.parseBoolean(value(key));
    }

    public String getFlag(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<>();
        for (String item : getFlag(key).split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public ArrayList<Integer> getIntegerList(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String item : getStringList(key)) {
            list.add(Integer.parseInt(item));
        }
        return list;
    }
}
