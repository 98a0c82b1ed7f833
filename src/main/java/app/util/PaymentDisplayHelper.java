/*
 * Maps payment-type, account and purchase-error keys to drawable and string resources, using four
 * lookup tables filled once when the eager singleton is built. Each lookup tries the exact key
 * first. Payment keys that start with CREDITCARD or FPS_ then fall back to the generic CREDITCARD
 * or FPS entry, and any other key gets a default or its raw value. setHtmlText is a separate
 * static helper that renders HTML into a TextView.
 */
package app.util;

import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

import androidx.core.text.HtmlCompat;

public class PaymentDisplayHelper {
    /**
     * Built when the class loads, so the tables are complete before any caller reads them. Only
     * the constructor writes to them, so later reads need no locking.
     */
    private static final PaymentDisplayHelper instance = new PaymentDisplayHelper();
    private final HashMap<String, Integer> paymentLogos = new HashMap<>();
    private final HashMap<String, Integer> accountNames = new HashMap<>();
    private final HashMap<String, Integer> payTypeDescriptions = new HashMap<>();
    private final HashMap<String, Integer> errorMessages = new HashMap<>();

    private PaymentDisplayHelper() {
        paymentLogos.put("CREDITCARD", R.drawable.payment_logo_creditcard);
        paymentLogos.put("CREDITCARD_ACQUIROPAY", R.drawable.payment_logo_creditcard);
        paymentLogos.put("IQ_BILLING", R.drawable.payment_logo_iq_billing);
        paymentLogos.put("OPERATOR", R.drawable.payment_logo_sonera);
        paymentLogos.put("IQ_BONUS", R.drawable.payment_logo_milafen);
        paymentLogos.put("MASTERPASS", R.drawable.payment_logo_masterpass);
        paymentLogos.put("PH_MOBILEPAY", R.drawable.payment_logo_danske_mobilepay);
        paymentLogos.put("PIVO", R.drawable.payment_logo_pivo);
        paymentLogos.put("CREDITCARD_EDENRED", R.drawable.payment_logo_edenred);
        paymentLogos.put("FPS", R.drawable.payment_logo_sbp);
        paymentLogos.put("PLUSID", R.drawable.payment_logo_plusid);

        accountNames.put("CREDITCARD", R.string.account_name_creditcard);
        accountNames.put("CREDITCARD_ACQUIROPAY", R.string.account_name_acquiropay);
        accountNames.put("PH_MOBILEPAY", R.string.account_name_danske_bank_mobilepay);
        accountNames.put("IQ_BILLING", R.string.account_name_iqbilling);
        accountNames.put("OPERATOR", R.string.account_name_operator);
        accountNames.put("IQ_BONUS", R.string.account_name_iqbonus);
        accountNames.put("MASTERPASS", R.string.account_name_masterpass);
        accountNames.put("PIVO", R.string.account_name_pivo);
        accountNames.put("CREDITCARD_EDENRED", R.string.account_name_edenred);
        accountNames.put("FPS", R.string.account_name_fps);
        accountNames.put("PLUSID", R.string.account_name_plusid);

        payTypeDescriptions.put("PIVO", R.string.pay_type_choose_pivo);
        payTypeDescriptions.put("CREDITCARD", R.string.pay_type_choose_creditcard_desc);
        payTypeDescriptions.put("CREDITCARD_ACQUIROPAY", R.string.pay_type_choose_acquiropay_desc);
        payTypeDescriptions.put("OPERATOR", R.string.pay_type_choose_mobileoperator_desc);
        payTypeDescriptions.put("MASTERPASS", R.string.pay_type_choose_masterpass_desc);
        payTypeDescriptions.put("PH_MOBILEPAY", R.string.pay_type_choose_danske_bank_mobilepay_desc);
        payTypeDescriptions.put("CREDITCARD_EDENRED", R.string.pay_type_choose_edenred_desc);
        payTypeDescriptions.put("FPS", R.string.pay_type_choose_fps_desc);
        payTypeDescriptions.put("PLUSID", R.string.pay_type_choose_plusid_desc);

        // Several keys share one message; for example, require_virtual_user, meta_product and
        // not_buyable_now all give the not-buyable text.
        errorMessages.put("require_real_user", R.string.require_real_user);
        errorMessages.put("require_virtual_user", R.string.not_buyable_now);
        errorMessages.put("require_travelcard", R.string.product_requires_travelcard);
        errorMessages.put("emailverify_pending", R.string.common_emailverify_pending);
        errorMessages.put("emailverify_expired", R.string.common_emailverify_pending);
        errorMessages.put("require_address", R.string.require_address);
        errorMessages.put("address_recheck", R.string.require_address);
        errorMessages.put("require_app_update", R.string.require_app_update);
        errorMessages.put("not_buyable_now", R.string.not_buyable_now);
        errorMessages.put("too_many_active", R.string.too_many_active);
        errorMessages.put("meta_product", R.string.not_buyable_now);
    }

    public static PaymentDisplayHelper getInstance() {
        return instance;
    }

    public static void setHtmlText(final String content, TextView textView) {
        // Flag 0 is HtmlCompat's legacy mode, which separates block elements with blank lines.
        Spanned spanned = HtmlCompat.fromHtml(content, 0);
        textView.setText(spanned, TextView.BufferType.SPANNABLE);
    }

    public String getErrorMessage(String errorCode, Context context) {
        // Unknown and null codes fall back to the not-buyable message.
        int retval = R.string.not_buyable_now;
        if (errorMessages.containsKey(errorCode)) {
            retval = errorMessages.get(errorCode);
        }
        return context.getResources().getString(retval);
    }

    public String getPayTypeDescription(String payType, Context context) {
        // Tries the exact key, then prefixes. For example, CREDITCARD_VISA has no entry and gets
        // the CREDITCARD text, and FPS_X gets the FPS text. Anything else returns an empty string,
        // not an exception.
        int id;
        if (payTypeDescriptions.containsKey(payType)) {
            id = payTypeDescriptions.get(payType);
        } else if(payType.startsWith("CREDITCARD")) {
            id = payTypeDescriptions.get("CREDITCARD");
        }
        else if(payType.startsWith("FPS_")) {
            id = payTypeDescriptions.get("FPS");
        } else {
            return "";
        }
        return context.getString(id);
    }

    public int getPaymentLogo(String paymentLogo) {
        // Uses the same fallback as getPayTypeDescription, but unknown types get a fixed default
        // logo instead of nothing.
        int id;
        if (paymentLogos.containsKey(paymentLogo)) {
            id = paymentLogos.get(paymentLogo);
        } else if(paymentLogo.startsWith("CREDITCARD")) {
            id = paymentLogos.get("CREDITCARD");
        } else if(paymentLogo.startsWith("FPS_")) {
            id = paymentLogos.get("FPS");
        } else {
            id = R.drawable.payment_logo_milafen;
        }
        return id;
    }

    /**
     * An unknown CREDITCARD_ variant gets the generic card name plus its suffix with the first
     * letter capitalized, so CREDITCARD_VISA becomes the card name followed by (Visa). An unknown
     * FPS_ variant gets only the FPS name. Any other key is returned unchanged.
     */
    public String getAccountName(String accountName, Context context) {
        if (accountNames.containsKey(accountName)) {
            return context.getString(accountNames.get(accountName));
        } else {
            String retval = accountName;
            if(accountName.startsWith("CREDITCARD")) {
                String cardType = accountName.replace("CREDITCARD_", "").toLowerCase();

                cardType = cardType.substring(0,1).toUpperCase() + cardType.substring(1);
                retval = context.getString(accountNames.get("CREDITCARD")) + " (" + cardType + ")";
            }
            else if(accountName.startsWith("FPS_")) {
                String payMethod = accountName.replace("FPS_", "").toLowerCase();

                payMethod = payMethod.substring(0,1).toUpperCase() + payMethod.substring(1);
                retval = context.getString(accountNames.get("FPS"));
            }
            return retval;
        }
    }
}
