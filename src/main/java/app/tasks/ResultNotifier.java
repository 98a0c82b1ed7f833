package app.tasks;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;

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
        // task.getException().
        synchronized (listener.lock) {
            if (listener.callback != null) {
                listener.callback.onFailure(Preconditions.checkNotNull(task.getException()));
            }
        }
    }
}
