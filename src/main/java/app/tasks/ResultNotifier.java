package app.tasks;

final class ResultNotifier implements Runnable {
    private final ResultSource listener;
    private final Task task;

    ResultNotifier(ResultSource listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        // Same lock and recheck as the other notifiers; the failure passed on is built from
        // task.getError().
        synchronized (listener.lock) {
            if (listener.callback != null) {
                listener.callback.onFailure(com.google.android.gms.common.internal.h_2.j(task.getError()));
            }
        }
    }
}
