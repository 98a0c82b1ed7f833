package app.util;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import app.account.WalletSdk;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Phone numbers as the backend takes them: international form, "+" and digits only. A local
 * number ("040 123 4567") gets the country prefix of the chosen region's settings ("phone_prefix").
 */
public class PhoneFormatter {

    /** The chosen region's prefix; with no region chosen, the main settings file's. */
    public String getDefaultPrefix() {
        return AssetsPropertyReader.getInstance().findRegionProperties(WalletSdk.getInstance().getSessionToken())
                .getProperty("phone_prefix");
    }

    /** Drops spaces, dashes and brackets and turns 00/0 prefixes into the international form. */
    public String format(String number) {
        String n = number == null ? "" : number.replaceAll("[\\s()\\-]", "");
        if (n.startsWith("00")) {
            n = "+" + n.substring(2);
        } else if (n.startsWith("0")) {
            n = getDefaultPrefix() + n.substring(1);
        }
        return n;
    }

    /** A number is valid when its formatted form is "+" and 7 to 15 digits; else the field shows an error. */
    public boolean isValid(TextInputLayout layout) {
        EditText edit = layout.getEditText();
        boolean ok = edit != null && format(edit.getText().toString()).matches("\\+[0-9]{7,15}");
        layout.setError(ok ? null : layout.getContext().getString(R.string.text_validator_invalid_phone));
        return ok;
    }
}
