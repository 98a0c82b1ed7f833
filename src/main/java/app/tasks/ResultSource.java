package app.tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ResultSource<TResult> implements CompletionHandler<TResult> {
    final Object lock = new Object();
    private final Executor executor;
    OnFailureListener callback;

    public ResultSource(Executor executor, OnFailureListener callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Only failed tasks notify: neither successful nor cancelled. ResultNotifier checks the
        // callback again.
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (lock) {
                if (callback == null) {
                    return;
                }
            }
            executor.execute(new ResultNotifier(this, task));
        }
    }
}
