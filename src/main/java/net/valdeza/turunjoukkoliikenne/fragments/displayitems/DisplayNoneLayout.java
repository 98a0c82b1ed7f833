/*
 * A display item that never shows: shouldShow returns false, hide and show do nothing, and the
 * display field is ignored, so it adds an empty layout and nothing else.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import display.DisplayItem;

import org.json.JSONObject;

public class DisplayNoneLayout extends LinearLayout implements DisplayItem {


    public DisplayNoneLayout(Context context) {
        super(context);
    }

    public DisplayNoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayNoneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    @Override
    public boolean shouldShow() {
        return false;
    }



    /**
     * Fixed type 0, whatever field was set.
     */
    public int getCurrentType() {
        return 0;
    }

    @Override
    public void setDisplayField(JSONObject displayField) {

    }
}
