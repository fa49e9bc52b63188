package com.pribelio.videoreversepro.service.task;

/**
 * Hears a background task on the main thread: its start, its progress and its result with an
 * error message, null on success.
 */
public interface TaskCallback<T> {
    void onStart();

    void onProgress(Long... progress);

    void onComplete(T result, String errorMessage);
}
