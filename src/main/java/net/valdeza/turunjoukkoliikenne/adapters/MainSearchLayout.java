/*
 * Wraps a LinearLayout inflated from XML that holds two TextViews, caching both once inflation
 * ends and returning their current text as plain strings.
 */
package net.valdeza.turunjoukkoliikenne.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valdeza.turunjoukkoliikenne.R;

public class MainSearchLayout extends LinearLayout {

    private TextView nameView;
    private TextView productIdView;

    public MainSearchLayout(Context context) {
        super(context);
    }

    public MainSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainSearchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The getters are valid only after onFinishInflate has run; before that the view fields are
     * null and reading them throws a NullPointerException.
     */
    public String getName() {
        return nameView.getText().toString();
    }

    public String getProductId() {
            return productIdView.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = findViewById(R.id.name);
        // Both children are looked up once here and reused by every later getter call.
        productIdView = findViewById(R.id.id);
    }
}
