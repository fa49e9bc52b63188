package com.pribelio.videoreversepro.service.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A task that runs doInBackground on its executor and the other steps on the main thread, as
 * AsyncTask does, but on the executor it is given.
 */
public abstract class AsyncTaskBase<Params, Progress> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor;

    protected AsyncTaskBase(Executor executor) {
        this.executor = executor;
    }

    protected void onPreExecute() {
    }

    protected abstract TaskResult doInBackground(Params... params);

    protected void onProgressUpdate(Progress... progress) {
    }

    protected void onPostExecute(TaskResult result) {
    }

    protected final void publishProgress(final Progress... progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(progress);
            }
        });
    }

    /**
     * Runs onPreExecute now, on the calling thread, then doInBackground on the executor.
     */
    @SafeVarargs
    public final void execute(final Params... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final TaskResult result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
