/*
 * Draws a coloured line whose colour comes from the "color" key of its display field, falling back
 * to a default taken from the app's main colour; shouldShow always returns true.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import display.DisplayItem;

import app.util.ColorUtil;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

public class DisplayLineLayout extends LinearLayout implements DisplayItem {
    private View lineView;
    /**
     * Set to white by each constructor as a marker; onFinishInflate replaces white with the app's
     * main colour.
     */
    private int defaultColor;
    public DisplayLineLayout(Context context) {
        super(context);
        defaultColor = Color.WHITE;
    }

    public DisplayLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColor = Color.WHITE;
    }

    public DisplayLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultColor = Color.WHITE;
    }

    @Override
    public void hide() {
        this.setVisibility(GONE);
    }

    @Override
    public void show() {
        this.setVisibility(VISIBLE);
    }

    @Override
    public boolean shouldShow() {
        return true;
    }

    public int getCurrentType() {
        return 10;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        lineView = findViewById(R.id.line);
        if (defaultColor == Color.WHITE) {
            defaultColor = ContextCompat.getColor(getContext(), R.color.app_main_color);
        }
    }

    /**
     * displayField must be non-null, since toString is called on it first.
     */
    @Override
    public void setDisplayField(JSONObject displayField) {
        "display".concat(displayField.toString());
        int colorInt;
        // A colour name is first resolved through ColorUtil, where 0 means no match, then parsed
        // with Color.parseColor, which accepts forms such as "#RRGGBB" and throws for anything
        // else. Any result of 0 uses the default, so a fully transparent "#00000000" also gives
        // the default colour.
        String colorString = displayField.optString("color", "");
        if (!colorString.isEmpty()) {
            colorInt = ColorUtil.resolveColor(getContext(), colorString);
            if (colorInt == 0) {
                // try to translate as hex
                try {
                    colorInt = Color.parseColor(colorString);
                } catch (Exception e) {
                    // dont care, result will be 0, so default color
                }
            }
            if (colorInt != 0)
                lineView.setBackgroundColor(colorInt);
            else
                lineView.setBackgroundColor(defaultColor);
        } else {
            lineView.setBackgroundColor(defaultColor);
        }


    }
}
