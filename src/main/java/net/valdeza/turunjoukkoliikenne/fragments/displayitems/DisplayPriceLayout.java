/*
 * Shows a product's price, VAT line and surplus note inside an inflated layout, and decides from a
 * JSON "show" rule whether the item is visible. onFinishInflate must bind the three text views
 * before updatePrices runs. updatePrices gets the price, currency, VAT percent and
 * per-payment-method surplus from the product JSON and the wallet session, then writes each view.
 * setDisplayField stores the field that evaluateShowRules reads through shouldShow; hide and show
 * only switch this view's visibility.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import display.DisplayItem;

import app.util.FormatUtils;

import app.account.WalletSdk;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.JsonHelper;

import app.security.TimeProvider;

import config.FeatureFlags;

import app.model.PaymentAccount;

public class DisplayPriceLayout extends LinearLayout implements DisplayItem {
    /**
     * Set only through setDisplayField; when it is null, evaluateShowRules treats the item as
     * always visible.
     */
    private JSONObject displayField;
    private int currentType = 8;
    private TextView nameText, priceDetailsText, surplusText;
    private LinearLayout textArea;

    public DisplayPriceLayout(Context context) {
        super(context);
    }

    public DisplayPriceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayPriceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setText(String text) {
        if (text == null) return;
        nameText.setText(HtmlCompat.fromHtml(text, 0), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldShow() {
        boolean show = evaluateShowRules();

        return show;
    }

    public boolean evaluateShowRules() {
        JSONObject showRules = displayField != null ? displayField.optJSONObject("show") : null;

        // A field without a "show" object is always shown.
        if (showRules == null) return true;

        String initialShow = showRules.optString("initial");
        JSONArray toggleAt = showRules.optJSONArray("toggle_at");

        boolean showField = true;

        // optString returns an empty string for a missing key, and Boolean.valueOf("") is false,
        // so a "show" object with no "initial" starts hidden before any toggles are applied.
        if (initialShow != null) {
            showField = Boolean.valueOf(initialShow);
        }

        // The current time is read once, so every toggle time is compared against the same moment.
        long now = TimeProvider.getInstance().getCurrentTime();

        if (toggleAt != null) {
            // every toggle time already passed flips the visibility
            for (int t = 0; t < toggleAt.length(); t++) {
                String toggleAtTimestamp = toggleAt.optString(t);
                long toggleAtTime = TimeProvider.getInstance().parseTime(toggleAtTimestamp);

                // Example: initial "true" with toggle_at [t1, t2], where only t1 has passed, flips
                // once and gives false; once both have passed it flips twice and gives true again.
                if (toggleAtTime < now) {
                    showField = !showField;
                }
            }
        }

        return showField;
    }

    public void updatePrices(JSONObject json, JSONObject productObj) {
        try {
            // A non-empty "value" in the field JSON means the field supplies its own text, so the
            // price views are left untouched.
            if (!json.optString("value").isEmpty()) return;

            String price = WalletSdk.getInstance().getConsumerSession().getDisplayName(productObj);
            String currency = JsonHelper.getCurrency(productObj);
            String vatPercent = JsonHelper.getVatPercent(productObj);
            HashMap<String, Number> surplusMap = JsonHelper.getAmountSurplus(productObj);
            // The surplus map is keyed by payment-method type; those keys select the consumer's
            // matching accounts, and only the first account returned decides which surplus is
            // shown.
            ArrayList surplusPaymentMethods = new ArrayList<>(surplusMap.keySet());
            ArrayList<PaymentAccount> accounts = WalletSdk.getInstance().getConsumerSession().getConsumersByIds(surplusPaymentMethods);
            PaymentAccount account = null;

            if (accounts.size() > 0) {
                account = accounts.get(0);
            }
            // A product with no display price clears the name text rather than leaving an earlier
            // price in place.
            if (price != null) {
                String priceWithCurrency = FormatUtils.formatPriceWithCurrency(price, currency);
                nameText.setText(priceWithCurrency);
            } else
                nameText.setText("");

            String vatText = "";
            // The VAT line is filled only when a percent exists and the HIDE_VAT_ELEMENTS flag is
            // off; in every other case it is set to an empty string.
            if (vatPercent.length() > 0) {
                if (!FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
                    vatText = getContext().getString(R.string.vat_string);
                    vatText = vatText.replace("{vat}", vatPercent);
                    priceDetailsText.setText(vatText);
                } else {
                    priceDetailsText.setText(vatText);
                }
            } else {
                priceDetailsText.setText(vatText);
            }

            String surplusText = "";

            // The surplus text is written only for a positive amount, with {surplus} replaced by
            // the formatted money and {paymentmethod} by the localized account type; otherwise the
            // view is cleared.
            if (account != null) {
                Number surplus = surplusMap.get(account.getType());

                if (surplus.doubleValue() > 0) {
                    surplusText = getContext().getString(R.string.surplus_string);
                    String surplusString = FormatUtils.formatMoney(getContext(), surplus.doubleValue(), currency);
                    String paymentMethod = FormatUtils.localizeText(getContext(), account.getType());
                    surplusText = surplusText.replace("{surplus}", surplusString).replace("{paymentmethod}", paymentMethod);
                }
            }

            this.surplusText.setText(surplusText);
        } catch (Exception e) {
            Log.e("DisplayPriceLayout", Log.getStackTraceString(e));
        }
    }

    public View getCurrentTarget() {
        return textArea;
    }

    public int getCurrentType() {
        return currentType;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameText = (TextView) this.findViewById(R.id.text_name);
        nameText.getCurrentTextColor();
        nameText.getTextSize();
        textArea = (LinearLayout) findViewById(R.id.text_area);
        priceDetailsText = (TextView) findViewById(R.id.text_price_details);
        surplusText = (TextView) findViewById(R.id.text_price_surplus);
    }

    public void setCurrentType(int type) {
        currentType = type;
    }

    @Override
    public void setDisplayField(JSONObject field) {
        displayField = field;
    }
}
