// Stand-in for the Google Places SDK (not served by any registry): only the members the app calls, answering from the stand-in backend's places.
package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * STAND-IN for Google's Places SDK entry point (com.google.android.libraries.places:places is not served here).
 * Only the members the app calls: initialize(Context, String) and isInitialized().
 */
public final class Places {
    private static Context appContext;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return appContext != null;
    }
}
