package net.valdeza.turunjoukkoliikenne.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * One variant option of a product on the purchase screen (layout view_variant_option): the
 * option's name and the value selected for it. PurchaseActivity sets option and selectedValue and
 * calls refresh; a click opens the option's value list.
 */
public class OptionView extends LinearLayout {
    public JSONObject option;
    public JSONObject selectedValue;

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        TextView title = findViewById(R.id.option_title);
        TextView value = findViewById(R.id.option_value);
        if (option != null) {
            title.setText(option.optString("name", option.optString("key")));
        }
        value.setText(selectedValue != null ? selectedValue.optString("name", selectedValue.optString("value")) : "");
    }
}
