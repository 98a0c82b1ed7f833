package app.tasks;

final class CancelNotifier implements Runnable {
    private final CancelListener listener;

    CancelNotifier(CancelListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Rechecks callback under the lock, since it may be cleared after this notifier was
        // queued.
        synchronized (listener.lock) {
            if (listener.callback != null) {
                listener.callback.onCanceled();
            }
        }
    }
}
