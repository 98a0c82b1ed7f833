/*
 * Turns a URL template into a request URL. It fills in location, shop, login and language
 * placeholders from LocationFinder and WalletSdk, then collapses doubled slashes after the scheme.
 * replacePlaceholder handles each placeholder once.
 */
package app.security;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.account.WalletSdk;

public class UrlBuilder {
    /**
     * Helper function to build a URL with parameters.
     *
     * @param urlBase URL template containing placeholders such as {latitude} or {language}.
     * @param languages Supported languages; the current language is used only if listed.
     * @return String a valid URL.
     */
    public static String buildUrl(String urlBase, ArrayList<String> languages) {
        // Used when no LocationFinder exists or it reports no location data.
        String latitude = "0.0";
        String longitude = "0.0";
        StringBuilder url = new StringBuilder(urlBase);

        // Add all the replacements for parameters
        LocationFinder finder = LocationFinder.getInstance();
        HashMap<String, String> locationData;

        if (finder != null && !(locationData = finder.getLocationData()).isEmpty()) {
            longitude = locationData.get("LONGITUDE");
            latitude = locationData.get("LATITUDE");
        }
        replacePlaceholder(url, "{latitude}", latitude);
        replacePlaceholder(url, "{longitude}", longitude);
        replacePlaceholder(url, "{shop}", WalletSdk.getInstance().getShopId());
        // The {login} segment becomes "login/<identity>/<token>" only for a non-empty identity;
        // otherwise a null replacement deletes the placeholder.
        replacePlaceholder(
                url,
                "{login}",
                (WalletSdk.getInstance().getLoginIdentity().length() > 0) ?
                    (
                        "login/" +
                        WalletSdk.getInstance().getLoginIdentity() +
                        "/" + WalletSdk.getInstance().getConsumerToken()
                    ) : null
        );

        // Stays empty unless the current language appears in languages, so {language} is removed
        // for unsupported languages or an empty list.
        String newLang = "";
        try {
            if (languages != null && languages.size() > 0) {
                String currentLanguage = WalletSdk.getInstance().getCurrentLanguage();
                boolean match = false;
                for (String language : languages) {
                    if (currentLanguage.equals(language)) {
                        match = true;
                        break;
                    }
                }
                //Fallback to default
                if (match) {
                    newLang = currentLanguage;
                }
            }
        } catch (final Exception ex) {
            Log.e("ValueUtils", "Exception when checking languages", ex);
        }
        replacePlaceholder(url, "{language}", newLang);

        try { //remove redundant "//"
            if (url.length() > 0 && url.indexOf("://") > 0) {
                String head = url.substring(0, url.indexOf("://") + 3);
                String tail = url.substring(url.indexOf("://") + 3, url.length());
                url = new StringBuilder(head + tail.replaceAll("//", "/"));
            }
        } catch (final Exception ex) {
            Log.e("ValueUtils", "Exception replacing slashes from url", ex);
        }

        return url.toString(); //url is the url with all the replacements
    }

    /**
     * Replaces only the first occurrence of placeholder. A null replacement deletes it, and a
     * missing placeholder leaves url unchanged. A null value from getLocationData lands in the
     * delete case.
     */
    private static void replacePlaceholder(
            StringBuilder url,
            String placeholder,
            String replacement
    ) {
        int start = url.indexOf(placeholder);
        if (start >= 0) {
            int end = start + placeholder.length();
            if (replacement != null) {
                url.replace(start, end, replacement);
            } else {
                url.delete(start, end);
            }
        }
    }
}
