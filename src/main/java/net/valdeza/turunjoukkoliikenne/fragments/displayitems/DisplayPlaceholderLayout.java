/*
 * An empty display item: shouldShow returns false, hide and show leave visibility untouched, the
 * display field is ignored, and getCurrentType returns 0, so it contributes only an empty layout.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import display.DisplayItem;

import org.json.JSONObject;

public class DisplayPlaceholderLayout extends LinearLayout implements DisplayItem {


    public DisplayPlaceholderLayout(Context context) {
        super(context);
    }

    public DisplayPlaceholderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayPlaceholderLayout(Context context, AttributeSet attrs, int defStyle) {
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
     * Constant 0, independent of any display field passed to setDisplayField.
     */
    public int getCurrentType() {
        return 0;
    }

    @Override
    public void setDisplayField(JSONObject displayField) {

    }
}
