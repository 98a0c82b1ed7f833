package app.util;

/** Told when a SwipeButton has been swiped to its end. */
public interface SwipeCallback {
    void onSwiped();
}
