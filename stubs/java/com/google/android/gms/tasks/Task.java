// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks): the result of
// an asynchronous operation. Completion listeners are called on the main looper, also when they
// are added after the task completed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    /**
     * Once this task succeeds, runs the continuation on the main looper; the task returned completes
     * as the continuation's task does, or with this task's failure.
     */
    public <R> Task<R> onSuccessTask(SuccessContinuation<T, R> continuation) {
        Task<R> next = new Task<>();
        addOnCompleteListener(null, done -> {
            if (!done.isSuccessful()) {
                next.complete(null, done.getException());
                return;
            }
            try {
                continuation.then(done.result).addOnCompleteListener(null, after -> next.complete(after.result, after.getException()));
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }

    /** Completes the task (called by the SDK stand-ins that produce it). */
    public void complete(T value, Exception failure) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            complete = true;
            result = value;
            exception = failure;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting)
            post(listener);
    }

    private void post(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
