package base;

import androidx.fragment.app.Fragment;

/**
 * Base of the app-start screens. AppStartActivity shows one of them at a time: it calls
 * setActive when a screen is shown or hidden, and handleBackPressed when back is pressed while
 * the screen is current. The screens override the two hooks.
 */
public abstract class BaseFragment extends Fragment {

    public void setActive(boolean active) {
        onVisibilityChanged(active);
    }

    public void handleBackPressed() {
        onBackPressed();
    }

    /** Called with true when the screen is shown, false when it is hidden. */
    public void onVisibilityChanged(boolean visible) {
    }

    /** Called on a back press while the screen is current. */
    public void onBackPressed() {
    }
}
