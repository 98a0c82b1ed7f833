/*
 * Loads configuration from .properties files in the app's assets and keeps it in a process-wide
 * singleton: one active set plus a list of per-region sets. loadConfig must run first. It matches
 * asset names against a wildcard pattern to fill the region list, then loads the chosen file as
 * the active set that getApiUrl, getPhonePrefix and getProperties read. findRegionProperties picks
 * a region set by region name or country code and otherwise falls back to the active set. Every
 * file passes through loadPropertiesFile, which rot13-decodes three stored values and records the
 * source file name.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

// Custom class for handling .properties files read form assets folder
public class AssetsPropertyReader {
    /**
     * Created lazily by getInstance; because the getter is synchronized, two threads cannot build
     * separate readers.
     */
    private static AssetsPropertyReader instance = null;
    /**
     * Filled by loadConfig in the order assets.list returns names, and only with files that define
     * region. That order decides which entry findRegionProperties returns first.
     */
    private final ArrayList<Properties> regionProperties = new ArrayList<>();
    private Properties properties = new Properties();
    /**
     * country and fileWildcard hold the arguments of the last loadConfig call so an identical call
     * can be skipped. They start empty, so a first call with non-empty names loads.
     */
    private String country;
    private String fileWildcard;

    /*
     * Constructor
     */
    private AssetsPropertyReader() {
        country = "";
        fileWildcard = "";
        if (properties == null) {
            properties = new Properties();
        } else {
            properties.clear();
        }
    }

    /**
     * Treats region_string as the name of a string resource in the app package and returns its
     * text. If the lookup throws, the raw region_string value is kept. If the result is null,
     * region is used, and an empty string if that is null too.
     */
    private synchronized String getRegionName(Context context, Properties properties) {
        final String name = properties.getProperty("region_string");
        String retval = name;

        try {
            final Resources resources = context.getResources();
            final String packageName = context.getPackageName();
            final int id = resources.getIdentifier(name, "string", packageName);
            // getIdentifier returns 0 for an unknown name and getString(0) throws, so the catch
            // below covers a missing resource.
            retval = context.getString(id);
        } catch (Exception e) {
            // string resource not found, keep the raw region_string value
        }

        if (retval == null) retval = properties.getProperty("region");
        if (retval != null) return retval;

        return "";
    }

    public synchronized static AssetsPropertyReader getInstance() {
        if (instance == null) {
            instance = new AssetsPropertyReader();
        }
        return instance;
    }

    /*
     * getApiUrl
     */
    synchronized public String getApiUrl() {
        // properties is null when the last loadConfig could not read its file, and then an empty
        // string is returned. A file without api_url returns null instead.
        if (properties != null) {
            return properties.getProperty("api_url");
        }

        return "";
    }

    /**
     * Never returns null. If no active set exists, a new empty Properties is returned that is not
     * stored here, so writes to it are lost.
     */
    synchronized public Properties getProperties() {
        if (properties == null) {
            return new Properties();
        }
        return properties;
    }

    synchronized public String getPhonePrefix() {
        if (properties != null) {
            return properties.getProperty("phone_prefix");
        }

        return "";
    }

    /*
     * findRegionProperties(String region)
     */
    synchronized public Properties findRegionProperties(String region) {

        // A null region returns the active set unchanged.
        if (region == null) return properties;

        Properties retval = properties;

        // Entries are tried in list order: an exact region match ends the loop, and a match in the
        // comma-separated countries list returns at once. Example: with countries "FI,SE", region
        // "SE" returns that entry; parts are not trimmed, so "FI, SE" would not match "SE".
        for (Properties p : regionProperties) {
            final String regionString = p.getProperty("region");
            if ((regionString != null) && (regionString.equals(region))) {
                retval = p;
                break;
            } else {
                final String countryString = p.getProperty("countries");
                if (countryString != null) {
                    final String[] countries = countryString.split(",");
                    for (String s : countries) {
                        if (s.equals(region)) {
                            return p;
                        }
                    }
                } else {
                    // An entry without countries is only logged and cannot match by country.
                    Log.e("AssetsPropertyReader", "NO countrystring for property : " + p.getProperty("description"));
                }
            }
        }
        return retval;
    }

    /**
     * Returns the live list itself; loadConfig clears and refills this same object.
     */
    public ArrayList<Properties> getRegionProperties() {
        return regionProperties;
    }

    /**
     * Reads the file again rather than using the cached region list. A two-letter region value is
     * taken as a country code and named through Locale; for example, region FI with language en
     * gives the English country name. Other values go through getRegionName.
     */
    public String getRegionDisplayName(Context context, String filename, String language) {
        final Properties regions = loadPropertiesFile(context.getAssets(), filename);
        if (regions != null) {
            //For localized region names
            final String country = regions.getProperty("region");

            if (country.length() == 2) {
                final Locale locale = new Locale(language, country);
                return locale.getDisplayCountry();
            }

            return getRegionName(context, regions);
        }

        return "";
    }

    /*
     * loadConfig(String country) : Loads .properties configs according to data from region list
     */
    synchronized public void loadConfig(AssetManager assets, String filename, String currentProperties) {

        //skip if already loaded
        if (country.equals(currentProperties) && fileWildcard.equals(filename)) return;

        // From here the state is rebuilt. The old active set is emptied in place, so a caller
        // still holding it from getProperties sees it cleared.
        if (properties != null) properties.clear();
        regionProperties.clear();

        // Recorded before loading, so a later call with the same arguments returns early even if
        // this load fails.
        country = currentProperties;
        fileWildcard = filename;

        properties = new Properties();

        {
            // Each ** becomes .* and the result is then used as a Java regex, so other characters
            // keep their regex meaning. For example, region_**.properties matches
            // region_fi.properties, with the dot matching any character.
            filename = filename.replaceAll("\\*\\*", ".*");

            try {
                // Only the root of the assets folder is listed; subfolders are not searched.
                String[] regionfiles = assets.list("");
                for (String regionsfile : regionfiles) {
                    if (regionsfile.matches(filename)) {
                        Properties currentRegion = loadPropertiesFile(assets, regionsfile);
                        if (currentRegion != null) {
                            if(currentRegion.getProperty("region") != null)
                                regionProperties.add(currentRegion);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The active set is loaded last and is null if its file cannot be read; the getters above
        // handle that case.
        properties = loadPropertiesFile(assets, currentProperties);
    }

    /*
     * loadPropertiesFile : Loads config from file
     */
    public Properties loadPropertiesFile(AssetManager assets, String currentProperties) {

        if (currentProperties == null) {
            return null;
        }

        if (assets == null) {
            return null;
        }

        // p stays null unless loading completes. Each file must define shop_id, shop_password and
        // api_url, because rot13 of a missing value throws; the generic catch then logs it and
        // null is returned.
        Properties p = null;
        try {
            InputStream inputStream = assets.open(currentProperties);
            if (inputStream != null) {
                Properties loaded = new Properties();
                loaded.load(inputStream);

                String shopId = loaded.getProperty("shop_id");
                String shopPass = loaded.getProperty("shop_password");
                String apiUrl = loaded.getProperty("api_url");

                // These three values are stored rot13-encoded in the files, and applying rot13
                // again restores them.
                shopId = rot13(shopId);
                shopPass = rot13(shopPass);
                apiUrl = rot13(apiUrl);

                loaded.setProperty("shop_id", shopId);
                loaded.setProperty("shop_password", shopPass);
                loaded.setProperty("api_url", apiUrl);

                // The asset name is stored under filename, so any returned set can be traced back
                // to its file.
                loaded.setProperty("filename", currentProperties);
                inputStream.close();
                p = loaded;
            }
        } catch (IOException e) {
            Log.e("AssetsPropertyReader", "IOException when loading file. " + currentProperties);
        } catch (Exception e) {
            Log.e("AssetsPropertyReader", "Error loading properties", e);
        }
        return p;
    }

    public void logProperties(Properties properties) {
        if (properties == null) {
            return;
        }
    }

    //rot13 is a reversible encoding
    public String rot13(String input) {
        // Shifts ASCII letters 13 places within their case, wrapping around the alphabet, and
        // copies every other character unchanged. For example, 'a' becomes 'n' and 'N' becomes
        // 'A', so applying it twice gives back the input. A null input throws.
        StringBuilder retval = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {
                c += 13;
            } else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {
                c -= 13;
            }

            retval.append(c);
        }

        return retval.toString();
    }

    public Properties loadPropertiesByName(AssetManager asssets, String propertyFile) {
         // Appends the extension, so config becomes config.properties.
         return loadPropertiesFile(asssets, propertyFile + ".properties");
    }
}
