package app.util;

import app.account.AppManager;

public class CurrentLanguage {

    /**
     * Checks the session language, then the app manager's current language, then falls back to
     * "en", so the result is never null or empty.
     */
    public static String get() {
        String lang = "";
        if(AppManager.getInstance().getConsumerSession().hasLanguage()) {
            lang = AppManager.getInstance().getConsumerSession().getLanguage();
        }
        if(lang == null || lang.isEmpty()) {
            lang = AppManager.getInstance().getCurrentLanguage();
        }
        if(lang == null || lang.isEmpty()) {
            lang = "en";
        }
        return lang;
    }
}
