/*
 * Static helpers that turn raw values into display text or do small conversions: hex encoding and
 * decoding of bytes, prices and money with currency symbols, dates, durations and time
 * differences, account labels, error messages for API result codes, travel card names and drawable
 * tinting. The class keeps only static state: a merchant-id-to-resource map, two shared
 * DecimalFormat instances and a shared HH:mm:ss SimpleDateFormat. The static block sets that
 * formatter's time zone to the default zone, and two of the date methods set it again. Most text
 * methods read string resources or the locale through the passed Context.
 */
package app.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.graphics.drawable.DrawableCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.valdeza.turunjoukkoliikenne.R;

import app.model.ApiResponse;
import app.model.PaymentAccount;

/**
 * Collection of static methods which format values and data for UI use.
 */
public class FormatUtils {

    /**
     * Maps merchant ids to string resource ids. getTravelCardName returns "" for any id that is
     * not listed here.
     */
    private static final HashMap<String, Integer> travelCardNames = new HashMap<>();
    static {
        travelCardNames.put("TURKUTC", R.string.travelcard_name_turku);
        travelCardNames.put("TROIKA", R.string.travelcard_name_troika);
        travelCardNames.put("TESTSUITE", R.string.travelcard_name_testsuite);
        travelCardNames.put("PODOROZHNIK", R.string.travelcard_name_podorozhnik);
        travelCardNames.put("VARELY", R.string.travelcard_name_seutuplus);
        travelCardNames.put("UDOBNIY", R.string.travelcard_name_udobniy);

    }

    /**
     * priceFormat always shows two decimals and at least one integer digit, e.g. 3.5 -> "3.50".
     * twoDigitFormat pads to two digits, e.g. 7 -> "07". Both use the default locale's symbols.
     */
    public static final DecimalFormat priceFormat = new DecimalFormat("#0.00");
    public static final DecimalFormat twoDigitFormat = new DecimalFormat("#00");

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The static block below
     * sets the zone to the device default as it was at class load.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    static {
        timeFormat.setTimeZone(SimpleTimeZone.getDefault());
    }

    /**
     * Masks each byte to 0..255, then writes its high nibble and then its low nibble as uppercase
     * hex. For example, byte -1 becomes 0xFF and then "FF". An empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] result = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            result[j * 2] = hexArray[v >>> 4];
            result[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(result);
    }

    /**
     * Sums the lengths first so that one array of the right size is allocated. copyOf copies first
     * and zero-pads the tail, and each rest array is then copied in order at a running offset,
     * e.g. {1,2} + {3} + {} -> {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * An odd length is logged and returns null, so callers must check for null; an empty string
     * gives an empty array. Each pair of characters becomes one byte, high digit shifted left four
     * bits, e.g. "0A1F" -> {0x0A, 0x1F}.
     */
    public static byte[] fromHex(String s) {
        int len = s.length();
        if (len % 2 == 1) {
            Log.e("FormatUtils", "Hex string must have even number of characters");
            return null;
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String formatPrice(double money) {
        return priceFormat.format(money);
    }

    /**
     * Date only: numeric, with year, in the device's date order.
     */
    public static String formatDate(Context context, long timestamp) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /**
     * Appends the shared 24-hour formatter's time with seconds, in whatever zone that formatter
     * was last given.
     */
    public static String formatDateTime(Context context, long timestamp) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;

        return DateUtils.formatDateTime(context, timestamp, flags) + " " + timeFormat.format(new Date(timestamp));
    }

    /**
     * The local timeFormat shadows the static field, so the time part follows the Context's 12- or
     * 24-hour setting. The setTimeZone call changes only the shared static formatter.
     */
    public static String formatDateAndTime(Context context, long timestamp) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
        timeFormat.setTimeZone(SimpleTimeZone.getDefault());

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);


        return DateUtils.formatDateTime(context, timestamp, flags) + " " + timeFormat.format(new Date(timestamp));
    }

    /**
     * Gives the same text as formatDateTime, but first resets the shared formatter to the current
     * default zone, so a zone change made after class load is picked up.
     */
    public static String formatDateTime24(Context context, long timestamp) {
        timeFormat.setTimeZone(SimpleTimeZone.getDefault());

        DateFormat timeFormat = FormatUtils.timeFormat;

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
        return DateUtils.formatDateTime(context, timestamp, flags) + " " + timeFormat.format(new Date(timestamp));
    }

    /**
     * Formats a duration given in seconds as days, hours and minutes.
     */
    public static String formatDuration(Context context, long seconds) {
        // Each unit string gets a leading space, so a number and its unit read as "2 h".
        String minutesUnit = " " + context.getResources().getString(R.string.capt_minuts_abr_short);
        String hoursUnit = " " + context.getResources().getString(R.string.capt_hours_abr);
        String daysUnit = " " + context.getResources().getString(R.string.capt_days_abr_short);

        // Splits the seconds into whole days, hours and minutes; leftover seconds are dropped. For
        // example, 93784 s gives 1 day, a remainder of 7384 s, 2 hours, then 184 s, which is 3
        // minutes.
        long days = TimeUnit.SECONDS.toDays(seconds);
        long remainder = seconds - TimeUnit.DAYS.toSeconds(days);
        long hours = TimeUnit.SECONDS.toHours(remainder);
        long minutes = TimeUnit.SECONDS.toMinutes(remainder - TimeUnit.HOURS.toSeconds(hours));

        // More than three days: show days only
        if (days > 3) {
            return days + daysUnit;
        }

        // When there are whole days, minutes are dropped, so 93784 s shows days and hours only.
        if (days > 0) {
            if (hours > 0) {
                return days + daysUnit + " " + hours + hoursUnit;
            }
            return days + daysUnit;
        }

        if (hours > 0) {
            if (minutes > 0) {
                return hours + hoursUnit + " " + minutes + minutesUnit;
            }
            return hours + hoursUnit;
        }

        if (minutes > 0) {
            return minutes + minutesUnit;
        }

        // Anything under one minute, including zero and negative input, gives "".
        return "";
    }


    /**
     * Medium date and medium time styles in the default locale; no Context is needed.
     */
    public static String formatDateTimeShort(long timestamp) {
        DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        return (df.format(new Date(timestamp)));
    }

    /**
     * Hours wrap at 24 and days are dropped, e.g. 90000000 ms (25 h) -> "1:00:00".
     */
    public static String formatHms(long time) {
        return formatHmsOptionalDays(time, true);
    }

    /**
     * Integer division truncates milliseconds. For example, 90061000 ms gives 1 s, 1 min, 1 h, 1
     * day, which is "1d 1:01:01" when ignoreDays is false and "1:01:01" when it is true.
     */
    public static String formatHmsOptionalDays(long time, boolean ignoreDays) {

        long seconds = (time / 1000) % 60;
        long minutes = (time / 1000 / 60) % 60;
        long hours = (time / 1000 / 3600) % 24;
        long days = (time / 1000 / 3600 / 24);

        if (ignoreDays || days <= 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.ENGLISH, "%dd %d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * BigDecimal.valueOf uses the double's decimal string, so HALF_UP rounds as written: 2.345 ->
     * 2.35. The number is then formatted with the Context locale's separator, and the currency
     * symbol follows after a space when a currency is given.
     */
    public static String formatMoney(Context context, double value, String currency) {
        BigDecimal bi = BigDecimal.valueOf(value);
        Double amount = bi.setScale(2, RoundingMode.HALF_UP).doubleValue();
        String result;
        if(currency != null && currency.length() != 0) {
            result = String.format(getLocale(context),"%.2f ", amount) + new CurrencySymbols().getSymbol(currency);
        }
        else
            result = String.format(getLocale(context),"%.2f", amount);
        return result;
    }

    /**
     * An empty or non-positive amount gives "". A non-numeric amount is only logged and continues.
     * The amount text is returned unchanged plus the currency symbol, or "" when no currency is
     * given.
     */
    public static String formatPriceWithCurrency(String amount, String currency) {
        if(amount.isEmpty()) return "";
        try {
            if ((Double.valueOf(amount) <= 0)) return "";
        } catch (Exception e) {
            Log.e("FormatUtils", "Error checking price");
        }

        String formattedPrice = "";
        if(currency != null && !currency.isEmpty())
            formattedPrice = amount + " " + new CurrencySymbols().getSymbol(currency);
        return formattedPrice;
    }

    /**
     * Days are found by subtracting the hour, minute and second remainders before dividing, so the
     * division is exact. For example, 90061000 ms gives 1 day, then the day abbreviation (or 'd'
     * without a Context), then " 01:01:01".
     */
    public static String formatTimeDiff(Context context, long timeInMilis) {
        long second = (int) (timeInMilis / 1000) % 60;
        long minute = (timeInMilis / (1000 * 60)) % 60;
        long hour = (timeInMilis / (1000 * 60 * 60)) % 24;
        int days = (int) ((timeInMilis/1000 - (hour*3600) - (minute*60) - second)/86400);

        StringBuilder str = new StringBuilder();
        if (days > 0) {
            str.append(days);
            if(context != null) {
                str.append(context.getResources().getString(R.string.capt_days_abr_short));
            }
            else {
                str.append('d');
            }
            str.append(' ');
        }

        return str.append(twoDigitFormat.format(hour)).append(':')
                .append(twoDigitFormat.format(minute)).append(':')
                .append(twoDigitFormat.format(second))
                .toString();
    }

    /**
     * The literal pattern "{timediff}" is routed to formatTimeDiff. Any other pattern is applied
     * in UTC, so a millisecond span formats as a clock, e.g. "HH:mm" on 3600000 -> "01:00". An
     * invalid pattern is caught and gives "".
     */
    public static String formatWithPattern(Context context, String pattern, long time) {
        if(pattern.equals("{timediff}")) {
            return formatTimeDiff(context, time);
        }
        else {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, FormatUtils.getLocale(context));
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return simpleDateFormat.format(new Date(time));
            } catch(Exception e) {
                Log.e("FormatUtils", "formatTimeDiff e:" + e.getMessage());
                return "";
            }
        }
    }

    /**
     * A null account gives the "none" resource. Otherwise the text is the localized type name plus
     * a trailing space, then either the display name on a new line or, for limited accounts, the
     * balance put in place of the "[left]" token, in parentheses.
     */
    public static String getAccountText(Context context, PaymentAccount account) {
        if (account == null) {
            return context.getResources().getString(R.string.account_name_none);
        } else {
            StringBuilder texts = new StringBuilder();
            texts.append(PaymentDisplayHelper.getInstance().getAccountName(account.getType(), context) + " ");

            if (account.getDisplayName() != null && !account.getDisplayName().equals("")) {
                texts.append("\n").append(account.getDisplayName());
            } else if (account.isLimited()) {
                String message = context.getResources().getString(R.string.account_left);
                message = message.replace("[left]", FormatUtils.formatPrice(account.getBalance()));
                texts.append(" (").append(message).append(")");
            }

            return texts.toString();
        }
    }

    /**
     * Uses the same suffix logic as getAccountText without the type name. account and its display
     * name must be non-null. The result is "" when the name is empty and the account is not
     * limited.
     */
    public static String getAccountDetail(Context context, PaymentAccount account) {
        StringBuilder texts = new StringBuilder();

        if (!account.getDisplayName().equals("")) {
            texts.append(account.getDisplayName());
        } else if (account.isLimited()) {
            String message = context.getResources().getString(R.string.account_left);
            message = message.replace("[left]", FormatUtils.formatPrice(account.getBalance()));
            texts.append(" (").append(message).append(")");
        }

        return  texts.toString();
    }

    public static String localizeText(Context context, String text) {
        return PaymentDisplayHelper.getInstance().getAccountName(text, context);
    }

    /**
     * Applies both a DrawableCompat tint and an SRC_IN colour filter with the same colour; a null
     * drawable is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            DrawableCompat.setTint(drawable, color);
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * The array itself must be non-null; null elements are skipped.
     */
    public static void tintDrawables(Drawable[] drawables, int color) {
        for(Drawable drawable : drawables) {
            if(drawable != null) {
                DrawableCompat.setTint(drawable, color);
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }

    }

    /**
     * From API 24 on, uses the first entry of the configuration's locale list; older versions use
     * the single locale field.
     */
    public static Locale getLocale(Context context) {
        Locale locale;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * Converts an errorCode into human readable message.
     * @param response apiResponse
     * @param context context
     * @return error message
     */
    public static String getErrorMessage(ApiResponse response, Context context) {

        // Known result codes map to fixed string resources; codes 5 and 8193 share the
        // login-failed text. Code 27 returns the server description only when it is non-empty,
        // otherwise "".
        int errorCode = response.getResultCode();

        String errorMessage = "";

        switch(errorCode) {
            case 1:
                errorMessage = context.getResources().getString(R.string.dlg_bad_connection_title);
                break;
            case 5:
                errorMessage = context.getResources().getString(R.string.dlg_login_failed_message);
                break;
            case 4:
                errorMessage = context.getResources().getString(R.string.dlg_message_security_error_message);
                break;
            case 10:
                errorMessage = context.getResources().getString(R.string.dlg_pin_invalid_message);
                break;
            case 18:
                errorMessage = context.getResources().getString(R.string.dlg_need_verify_email_message);
                break;
            case 8193:
                errorMessage = context.getResources().getString(R.string.dlg_login_failed_message);
                break;
            case 27:
                if(response.getDescription() != null && !"".equals(response.getDescription())) {
                    errorMessage = response.getDescription();
                }
                break;
            case 30:
                // No message for this code
                break;
            // Any code not listed asks the response handler for its message, so that handler must
            // be non-null for such codes.
            default:
                errorMessage = response.getResponseHandler().getMessage();
        }

        return  errorMessage;
    }

    /**
     * Returns the name of the travel card for given merchant id.
     * @param merchantId merchantId for the travel card
     * @param context context
     * @return Name for travelcard
     */
    public static String getTravelCardName(String merchantId, Context context) {
        // The containsKey check comes before unboxing, because get on a missing key returns null
        // and would throw when assigned to int. A missing resource is logged and gives "".
        if(travelCardNames.containsKey(merchantId)) {
            int resId = travelCardNames.get(merchantId);
            try {
                return context.getResources().getString(resId);
            } catch (Exception e) {
                Log.e("FormatUtils", "No resource found!");
            }
        }

        return  "";
    }
}
