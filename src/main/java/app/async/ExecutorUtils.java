/*
 * Runs work on background threads and returns results to the Android main thread. createExecutor
 * builds a pool that holds at most one thread, whose name and OS priority come from
 * NamedThreadFactory. execute wraps a Callable in CallbackRunnable, which runs it on the executor
 * and posts the result to a main-looper Handler. submitWithTimeout blocks the caller until the
 * result arrives or the time limit passes.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.core.util.Consumer;

/**
 * An utility class for constructing and using Executors.
 *
 */
class ExecutorUtils {

    /**
     * Runs the task on the executor thread and then hands the result to the handler's thread. Any
     * exception from the task is swallowed, so the consumer receives null when the call fails.
     */
    private static class CallbackRunnable<T> implements Runnable {

        private Callable<T> task;
        private Consumer<T> callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable<T> task, Consumer<T> callback) {
            this.task = task;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            T value = null;

            try {
                value = task.call();
            } catch (Exception ignored) {
            }

            // The values are copied into final locals so that the anonymous Runnable can capture
            // them.
            final Consumer<T> consumer = callback;
            final T result = value;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    consumer.accept(result);
                }
            });
        }

    }

    private static class NamedThreadFactory implements ThreadFactory {
        private String name;
        private int priority;

        NamedThreadFactory(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, name, priority);
        }

        /**
         * Process.setThreadPriority changes the priority of the calling thread. It is therefore
         * applied inside run(), on the new thread itself, rather than in the constructor.
         */
        private static class PriorityThread extends Thread {
            private final int priority;

            PriorityThread(Runnable runnable, String name, int priority) {
                super(runnable, name);
                this.priority = priority;
            }

            @Override
            public void run() {
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        }

    }

    static ThreadPoolExecutor createExecutor(String name, int priority, int keepalive) {

        ThreadFactory threadFactory = new NamedThreadFactory(name, priority);
        // With a core size of 0 and an unbounded queue, tasks are queued and served by a single
        // worker thread, one at a time in FIFO order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepalive, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), threadFactory);

        // allowCoreThreadTimeOut(true) throws IllegalArgumentException unless keepalive is above
        // zero, so callers must pass a positive millisecond value.
        executor.allowCoreThreadTimeOut(true);

        return executor;

    }

    static <T> void execute(Executor executor, Callable<T> callable, Consumer<T> consumer) {
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new CallbackRunnable<>(handler, callable, consumer));
    }

    static <T> T submitWithTimeout(ExecutorService executor, Callable<T> callable, int timeoutMs)
            throws InterruptedException {
        Future<T> future = executor.submit(callable);

        try {
            // A timeout is reported as InterruptedException("timeout"), and the future is not
            // cancelled. A failure inside the task comes back wrapped in a RuntimeException.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ee) {
            throw new RuntimeException(ee);
        } catch (InterruptedException ie) {
            throw ie;
        } catch (TimeoutException te) {
            throw new InterruptedException("timeout");
        }
    }

}
