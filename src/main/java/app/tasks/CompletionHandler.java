package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * A listener a task notifies once it completes (the listeners here pick the outcome they report).
 */
interface CompletionHandler<TResult> {
    void onComplete(Task<TResult> task);
}
