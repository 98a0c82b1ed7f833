package app.tasks;

final class ContinuationRunnable implements Runnable {
    private final ContinuationTask parentTask;
    private final Task task;

    ContinuationRunnable(ContinuationTask parentTask, Task task) {
        this.parentTask = parentTask;
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.isCancelled()) {
            parentTask.completionSource.cancel();
            return;
        }

        Object taskResult;
        try {
            taskResult = parentTask.continuation.then(task);
        } catch (Exception exception) {
            // A TaskException whose cause is an Exception is unwrapped, so the failure carries
            // that cause rather than the wrapper.
            if (exception instanceof TaskException && exception.getCause() instanceof Exception) {
                parentTask.completionSource.fail((Exception) exception.getCause());
            } else {
                parentTask.completionSource.fail(exception);
            }
            return;
        }
        parentTask.completionSource.succeed(taskResult);
    }
}
