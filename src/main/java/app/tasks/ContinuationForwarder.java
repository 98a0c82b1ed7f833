package app.tasks;

import java.util.concurrent.Executor;

/**
 * Bridges a continuation that returns a Task. When the outer task completes, the continuation runs
 * on executor. The returned task's success, failure or cancel is then forwarded into
 * completionSource.
 */
final class ContinuationForwarder<TResult, TContinuationResult> implements CancelHandler, ForwardHandler, ResultHandler<TContinuationResult>, CompletionHandler<TResult> {
    private final Executor executor;
    final Continuation<TResult, Task<TContinuationResult>> continuation;
    final TaskCompletionSource<TContinuationResult> completionSource;

    public ContinuationForwarder(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        completionSource.succeed(result);
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Hands off instead of running inline, so the continuation runs on the executor given at
        // construction.
        executor.execute(new ContinuationDispatch(this, task));
    }

    @Override
    public final void onFailure(Exception e) {
        completionSource.fail(e);
    }

    @Override
    public final void onCanceled() {
        completionSource.cancel();
    }
}
