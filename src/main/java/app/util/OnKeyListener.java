package app.util;

import android.view.KeyEvent;
import android.view.View;

/**
 * A key listener that reports the Enter key (on release) as one submit, {@link #onKey(View)};
 * other keys pass on to the view.
 */
public abstract class OnKeyListener implements View.OnKeyListener {

    public abstract void onKey(View view);

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onKey(view);
            }
            return true;
        }
        return false;
    }
}
