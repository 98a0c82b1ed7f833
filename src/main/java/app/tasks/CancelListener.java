package app.tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class CancelListener<TResult> implements CompletionHandler<TResult> {
    final Object lock = new Object();
    private final Executor executor;
    OnCanceledListener callback;

    public CancelListener(Executor executor, OnCanceledListener callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Only cancelled tasks notify. The null check here avoids queueing when callback is
        // already gone, and CancelNotifier checks again.
        if (task.isCanceled()) {
            synchronized (lock) {
                if (callback == null) {
                    return;
                }
            }
            executor.execute(new CancelNotifier(this));
        }
    }
}
