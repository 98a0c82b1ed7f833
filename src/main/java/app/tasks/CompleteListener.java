package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class CompleteListener<TResult> implements CompletionHandler<TResult> {
    final Object lock = new Object();
    private final Executor executor;
    OnCompleteListener<TResult> callback;

    public CompleteListener(Executor executor, OnCompleteListener<TResult> callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Only the check is locked; executor.execute runs outside the lock, and CompleteNotifier
        // rechecks before calling back.
        synchronized (lock) {
            if (callback == null) {
                return;
            }
        }
        executor.execute(new CompleteNotifier(this, task));
    }
}
