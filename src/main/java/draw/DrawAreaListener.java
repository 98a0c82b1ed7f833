package draw;

import androidx.fragment.app.Fragment;

import app.dialogs.PatternDialog;

/** The pattern dialog's listener for the fragment that opened it. */
public class DrawAreaListener implements PatternDialog.PatternListener {
    private final Fragment fragment;

    public DrawAreaListener(Fragment fragment) {
        this.fragment = fragment;
    }
}
