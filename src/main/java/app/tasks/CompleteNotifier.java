package app.tasks;

import com.google.android.gms.tasks.Task;

final class CompleteNotifier implements Runnable {
    private final CompleteListener listener;
    private final Task task;

    CompleteNotifier(CompleteListener listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        // The callback runs while holding the listener's lock, so clearing callback under that
        // lock cannot overlap the call.
        synchronized (listener.lock) {
            if (listener.callback != null) {
                listener.callback.onComplete(task);
            }
        }
    }
}
