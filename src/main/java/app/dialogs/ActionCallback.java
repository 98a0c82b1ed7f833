/*
 * Single-method callback that runs code when an action fires.
 */
package app.dialogs;

public interface ActionCallback {
    void onAction();
}
