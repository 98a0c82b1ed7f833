package app.tasks;

final class ContinuationDispatch implements Runnable {
    private final ContinuationForwarder forwarder;
    private final Task task;

    ContinuationDispatch(ContinuationForwarder forwarder, Task task) {
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        Task continuationTask;
        try {
            continuationTask = (Task) forwarder.continuation.then(task);
        } catch (Exception e) {
            // Same unwrapping as ContinuationRunnable: the inner Exception of a TaskException
            // becomes the failure.
            if (e instanceof TaskException && e.getCause() instanceof Exception) {
                forwarder.completionSource.fail((Exception) e.getCause());
            } else {
                forwarder.completionSource.fail(e);
            }
            return;
        }

        // A null task gives nothing to attach handlers to, so the result fails rather than staying
        // pending.
        if (continuationTask == null) {
            forwarder.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }

        // The forwarder receives the returned task's success, cancel and failure events, all on
        // TaskExecutors.MAIN_THREAD.
        continuationTask.addSuccessHandler(TaskExecutors.MAIN_THREAD, forwarder);
        continuationTask.addCancelHandler(TaskExecutors.MAIN_THREAD, forwarder);
        continuationTask.addFailureHandler(TaskExecutors.MAIN_THREAD, forwarder);
    }
}
