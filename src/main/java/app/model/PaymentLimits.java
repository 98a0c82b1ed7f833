/*
 * Serializable holder for a payment's allowed codes. getAllowedCodes returns the same list
 * instance that setAllowedCodes stored, or null before that setter is called.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentLimits implements Serializable {
    private ArrayList<String> allowedCodes;

    public ArrayList<String> getAllowedCodes() {
        return allowedCodes;
    }

    // ---------------------------------------------------------------

    public void setCurrency(String currency) {
    }

    public void setMinAmount(double value) {
    }

    public void setMerchantId(String id) {
    }

    public void setTitle(String title) {
    }

    public void setMaxAmount(double value) {
    }

    public void setLimitNote(String note) {
    }

    public void setHelpUrl(String url) {
    }

    public void setLogoUrl(String url) {
    }

    public void setAllowedCodes(ArrayList<String> allowedCodes) {
        this.allowedCodes = allowedCodes;
    }
}
