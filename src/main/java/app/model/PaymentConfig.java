/*
 * Holds a payment configuration's title and list of codes, plus a nested Label whose display text
 * falls back to a second string.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentConfig implements Serializable {
    private String title;
    private ArrayList<String> codes;

    public PaymentConfig() {
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, so changes made by callers show up here.
     */
    public ArrayList<String> getCodes() {
        return codes;
    }

    // -----------------------------------------------------------------------

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabels(ArrayList<Label> labels) {
    }

    public void setCodes(ArrayList<String> codes) {
        this.codes = codes;
    }

    public void setExtraCodes(ArrayList<String> extraCodes) {
    }

    public void setSubtitle(String subtitle) {
    }

    public void setVersion(int version) {
    }

    public static class Label implements Serializable {
        private String text;
        private String fallbackText;

        public void setTooltip(String tooltip) {
        }

        public void setSubtext(String subtext) {
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setFallbackText(String fallbackText) {
            this.fallbackText = fallbackText;
        }

        public void setIconUrl(String iconUrl) {
        }

        public void setColor(String color) {
        }

        /**
         * Returns text, or fallbackText when text is null. An empty text still wins over the
         * fallback, and if both are null the result is null.
         */
        @Override
        public String toString() {
            return text == null ? fallbackText : text;
        }
    }
}
