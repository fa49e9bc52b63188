package com.pribelio.videoreversepro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribelio.videoreversepro.service.task.TaskCallback;

import java.time.Duration;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as a device would, while background tasks finish. */
public class TestUtil {
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Records what a task hands back, on the main thread, as the screen that started it would. */
    public static class Outcome<T> implements TaskCallback<T> {
        private boolean done;
        private T result;
        private String errorMessage;

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(Long... progress) {
        }

        @Override
        public void onComplete(T result, String errorMessage) {
            this.result = result;
            this.errorMessage = errorMessage;
            done = true;
        }

        /** Runs the main looper until the task has answered, then gives its result. */
        public T await() {
            idleUntil(() -> done);
            return result;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
