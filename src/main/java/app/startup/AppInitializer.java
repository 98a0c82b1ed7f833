/*
 * Runs app startup. onAppCreate flushes and attaches the TrackerHub, then calls initialize.
 * initialize sets up the payment layer and wallet languages and compares the installed package
 * version code with the one stored in preferences. When the stored code is missing or different,
 * it calls updateLoginState and stores the new code. It then sets the wallet's error string and
 * applies the wallet's current language through LocaleHelper. Both initialize and updateLoginState
 * are synchronized on the instance, so they never overlap for one initializer.
 */
package app.startup;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.VirtualConsumerManager;
import androidx.core.content.pm.PackageInfoCompat;
import config.FeatureFlags;
import app.milafen.PaymentLayer;
import app.util.LocaleHelper;

import net.valdeza.turunjoukkoliikenne.R;

import java.util.ArrayList;

public class AppInitializer {

    /**
     * Reads the first system locale's language and falls back to "en" when that language is empty.
     * It is used only in a message string built by setAppLanguage.
     */
    private static String getDeviceLanguage() {
        String language;
        // The locale list API exists from API 24. Older versions read the single locale field.
        if(Build.VERSION.SDK_INT >= 24) {
            language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
        }

        if(language.isEmpty()) {
            language = "en";
        }

        return language;
    }

    /**
     * Derives one boolean from the consumer session and virtual consumer state and passes it to
     * setDebugLogging. With keep-logged-in set, a virtual consumer gives true, and so does a
     * registered user with verification enabled after clearSession. Without keep-logged-in and
     * with no virtual consumer, it is true only when email is required and the identity is
     * non-empty. Stored virtual credentials force true in every case.
     */
    private synchronized void updateLoginState() {
        boolean newState = false;
        WalletSdk.getInstance().setTestMode(true);
        // The identity is read before resetConsumer runs and is reused for the empty check further
        // down.
        String identity = WalletSdk.getInstance().getLoginIdentity();
        WalletSdk.getInstance().getConsumerSession().setConsumerId(identity);
        WalletSdk.getInstance().resetConsumer();
        if(WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn()) {
            if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                if(!VirtualConsumerManager.getInstance().hasStoredCredentials()) {
                    // Verification is cleared only for a virtual consumer without stored
                    // credentials whose card is saved.
                    if(WalletSdk.getInstance().isCardSaved()) {
                        WalletSdk.getInstance().clearVerification();
                    } else {
                        Log.e("AppInit", "Error, cannot store logged in virtual user!");
                    }
                }
                newState = true;
            } else if(WalletSdk.getInstance().isVerificationEnabled()) {
                WalletSdk.getInstance().clearSession();
                newState = true;
            } else {
                Log.e("AppInit", "Error, cannot store logged in reg user!");
            }
        } else if(!VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            if(!WalletSdk.getInstance().isVerificationEnabled()) {
                Log.e("AppInit", "Error, cannot store reg user!");
            }

            if(WalletSdk.getInstance().isEmailRequired() && !identity.isEmpty()) {
                newState = true;
            }
        }

        // Stored virtual consumer credentials always count as a valid state
        if(VirtualConsumerManager.getInstance().hasStoredCredentials()) {
            newState = true;
        }

        WalletSdk.getInstance().setDebugLogging(newState);
        // The cache is cleared on every call, whatever state was chosen.
        WebServiceCache.getInstance().clearCache();
    }

    /**
     * Codes that are null or shorter than two characters are ignored, so "f" does nothing while
     * "fi" is applied. The locale changes only when the code differs from LocaleHelper's current
     * language.
     */
    public static void setAppLanguage(Context context, String languageCode) {
        new StringBuilder().append("setAppLanguage to ").append(languageCode);

        if(languageCode != null && languageCode.length() >= 2) {
            Context appContext = context.getApplicationContext();
            // Falls back to the given context when no application context is available.
            if(appContext == null) {
                appContext = context;
            }

            if(!LocaleHelper.getLanguage().equals(languageCode)) {
                new StringBuilder().append("Changing language to ").append(languageCode).append(" from ").append(getDeviceLanguage());
                LocaleHelper.setLanguage(appContext, languageCode);
            } else {
                new StringBuilder().append("app language (").append(languageCode).append("): already ").append(LocaleHelper.getLanguage());
            }

        }
    }

    public synchronized void initialize(Context host) {
        PaymentLayer.initialize(host);
        // The language list is set before updateLoginState may run and again afterwards. Either
        // way, the wallet ends with the flag value whichever branch ran.
        ArrayList<String> appLang = FeatureFlags.getInstance().getStringList("APP_LANGUAGES");
        WalletSdk.getInstance().setUserLanguages(appLang);
        Context appContext = host.getApplicationContext();

        int appPackageVersionCode;
        int appPreferencesVersionCode;
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
            // The long version code is cast to int, which keeps only its low 32 bits.
            appPackageVersionCode = (int)PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (Exception e) {
            // -1 marks an unreadable version. It is compared and stored like any other code, so a
            // failed read that differs from the stored code triggers a reset and stores -1.
            appPackageVersionCode = -1;
            e.printStackTrace();
        }

        new StringBuilder().append("App version from app package ").append(appPackageVersionCode);

        // A changed or missing stored version means the app was updated, so stored data is reset
        SharedPreferences appPackageVersionPreferences = appContext.getSharedPreferences("AppPackageVersionPreferences", 0);
        if(!appPackageVersionPreferences.contains("AppPackageVersion")) {
            Log.e("AppInit", "App version missing from preferences. Maybe app has been updated. Clean app data.");
            // updateLoginState runs before the new code is written, so the version is recorded
            // only after the reset.
            this.updateLoginState();
            appPreferencesVersionCode = appPackageVersionCode;
            SharedPreferences.Editor preferencesEditor = appPackageVersionPreferences.edit();
            preferencesEditor.putInt("AppPackageVersion", appPreferencesVersionCode);
            preferencesEditor.apply();
        } else {
            // The default 0 is never used here, because contains was checked first.
            appPreferencesVersionCode = appPackageVersionPreferences.getInt("AppPackageVersion", 0);
            new StringBuilder().append("App version from preferences ").append(appPreferencesVersionCode);

            // For example, if the stored code is 41 and the package code is 42, the reset runs and
            // 42 is stored. On the next launch the codes match and nothing is reset.
            if(appPackageVersionCode != appPreferencesVersionCode) {
                Log.e("AppInit", "App has been updated. Clean app data.");
                this.updateLoginState();
                appPreferencesVersionCode = appPackageVersionCode;
                SharedPreferences.Editor preferencesEditor = appPackageVersionPreferences.edit();
                preferencesEditor.putInt("AppPackageVersion", appPreferencesVersionCode);
                preferencesEditor.apply();
            }
        }

        String errorString = host.getString(R.string.web_page_error);
        WalletSdk.getInstance().setNoOp(errorString);
        appLang = FeatureFlags.getInstance().getStringList("APP_LANGUAGES");
        WalletSdk.getInstance().setUserLanguages(appLang);
        String currentLanguage = WalletSdk.getInstance().getCurrentLanguage();
        // This applies the wallet language unconditionally, without the length check.
        // setAppLanguage then repeats it through its own check and comparison.
        LocaleHelper.setLanguage(appContext, currentLanguage);
        setAppLanguage(appContext, currentLanguage);

    }

    /**
     * Trackers are flushed and attached before initialize, so listeners are attached before
     * language and login setup run.
     */
    public void onAppCreate(Application application, Context host) {
        TrackerHub.getInstance().flush();
        TrackerHub.getInstance().attach(application, host);
        this.initialize(host);
    }

}
