/*
 * Applies a chosen language to a Context and keeps it in a static field so wrap() can apply the
 * same language to later Contexts. updateResources sets the JVM default Locale, updates the given
 * Context's Resources in place and returns a new Context built from the changed Configuration. If
 * anything throws, the passed Context comes back unchanged.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class LocaleHelper {

    /**
     * Shared by the whole process and empty until setLanguage gets a non-empty value, so until
     * then wrap() returns its Context untouched.
     */
    static String language = "";

    public static String getLanguage() {
        return language;
    }

    public static Context wrap(Context context) {
        String lang = getLanguage();
        return setLanguage(context, lang);
    }

    public static Context setLanguage(Context context, String newLanguage) {
        if(newLanguage.isEmpty())
            return context;

        language = newLanguage;
        return updateResources(context, newLanguage);
    }

    private static Context updateResources(Context context, String lang) {
        try
        {
            Locale locale = new Locale(lang);
            // Locale.setDefault changes the default for the whole process, not only for this
            // Context.
            Locale.setDefault(locale);

            Resources res = context.getResources();
            Configuration config = new Configuration(res.getConfiguration());
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // The LinkedHashSet keeps insertion order and drops repeats: for target en and a
                // default list of fi, en, the result is en, fi.
                Set<Locale> set = new LinkedHashSet<Locale>();
                // bring the target locale to the front of the list
                set.add(locale);
                LocaleList all = LocaleList.getDefault();
                for (int i = 0; i < all.size(); i++) {
                    // append other locales supported by the user
                    // in their preferred order without duplicates
                    set.add(all.get(i));
                }
                Locale[] loc = (Locale[]) set.toArray(new Locale[0]);
                config.setLocales(new LocaleList(loc));
            } else {
                config.locale = locale;
                config.setLocale(locale);
                config.setLayoutDirection(locale);
            }
            res.updateConfiguration(config, res.getDisplayMetrics());
            context = context.createConfigurationContext(config);
        }
        catch(Exception e)
        {
        }
        return context;
    }

}
