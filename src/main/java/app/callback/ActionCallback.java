package app.callback;

/**
 * Action run once HttpApiTask.shutdownAll has stopped all tasks.
 */
public interface ActionCallback {
    boolean execute();
}
