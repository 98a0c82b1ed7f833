package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import net.valdeza.turunjoukkoliikenne.R;

/** The colour names a display field may give ("highlight", "main", ...), resolved to the app's colours; 0 if unknown. */
public class ColorUtil {

    public static int resolveColor(Context context, String name) {
        switch (name) {
            case "highlight":
                return ContextCompat.getColor(context, R.color.highlight);
            case "main":
                return ContextCompat.getColor(context, R.color.app_main_text_tint);
            case "secondary":
                return ContextCompat.getColor(context, R.color.secondary);
            case "success":
                return ContextCompat.getColor(context, R.color.success);
            case "warning":
                return ContextCompat.getColor(context, R.color.warning);
            case "critical":
                return ContextCompat.getColor(context, R.color.critical);
        }
        return 0;
    }
}
