/*
 * Picks the app language: the consumer session's stored language when one is set, else the SDK's
 * current language, else "en" when both are null or empty.
 */
package app.util;

import app.account.WalletSdk;

public class CurrentLanguage {

    public static String get() {
        String lang = "";
        if(WalletSdk.getInstance().getConsumerSession().isLanguageSet()) {
            lang = WalletSdk.getInstance().getConsumerSession().getStoredLanguage();
        }
        if(lang == null || lang.isEmpty()) {
            lang = WalletSdk.getInstance().getCurrentLanguage();
        }
        if(lang == null || lang.isEmpty()) {
            lang = "en";
        }
        return lang;
    }
}
