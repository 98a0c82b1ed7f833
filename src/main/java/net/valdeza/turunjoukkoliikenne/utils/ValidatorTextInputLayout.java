/*
 * A TextInputLayout that keeps its edit text's background color filter unchanged across drawable
 * state changes and error updates. Both overrides save the background's current filter, run the
 * superclass method, then put the saved filter back, so any tint the superclass applies to the
 * background is undone.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

import androidx.core.graphics.drawable.DrawableCompat;

public class ValidatorTextInputLayout extends TextInputLayout {
    public ValidatorTextInputLayout(Context context) {
        super(context);
    }

    public ValidatorTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatorTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyBackgroundFilter(ColorFilter filter) {
        // Without an edit text or a background there is nothing to restore, and the save step
        // returns null.
        if (getEditText() != null && getEditText().getBackground() != null) {
            Drawable mDrawable = getEditText().getBackground();
            // A null filter, saved when the background had none, clears whatever filter the
            // superclass added.
            mDrawable.setColorFilter(filter);
        }
    }
    private ColorFilter getBackgroundDefaultColorFilter() {
        ColorFilter mFilter = null;
        if (getEditText() != null && getEditText().getBackground() != null) {
            mFilter = DrawableCompat.getColorFilter(getEditText().getBackground());
        }
        return mFilter;
    }

    @Override
    protected void drawableStateChanged() {
        // The filter has to be read before the super call, which may replace it.
        ColorFilter defaultFilter = getBackgroundDefaultColorFilter();
        super.drawableStateChanged();
        applyBackgroundFilter(defaultFilter);
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        ColorFilter defaultFilter = getBackgroundDefaultColorFilter();
        super.setError(error);
        applyBackgroundFilter(defaultFilter);
    }
}
