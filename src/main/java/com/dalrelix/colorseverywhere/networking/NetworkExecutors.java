package com.dalrelix.colorseverywhere.networking;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A background task in the manner of AsyncTask: onPreExecute runs on the calling thread,
 * doInBackground on the executor, and onProgressUpdate, onPostExecute or (once cancelled, or when
 * doInBackground threw) onCancelled on the main thread.
 */
public abstract class NetworkExecutors<Params, Progress, Result> {

    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled = false;
    private Future<?> future;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * The result of a cancelled task is dropped and onCancelled runs in place of onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!cancelled) {
            mainHandler.post(() -> onProgressUpdate(values));
        }
    }

    @SafeVarargs
    public final NetworkExecutors<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        FutureTask<Void> task = new FutureTask<>(() -> {
            Result background = null;
            try {
                background = doInBackground(params);
            } catch (RuntimeException e) {
                // As with AsyncTask, a task that throws ends as cancelled.
                cancelled = true;
            }
            final Result result = background;
            mainHandler.post(() -> {
                if (cancelled) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            });
        }, null);
        future = task;
        executor.execute(task);
        return this;
    }
}
