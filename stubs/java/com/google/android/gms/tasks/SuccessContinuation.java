// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks): the step that
// Task.onSuccessTask runs on a successful result, giving the next task.
package com.google.android.gms.tasks;

public interface SuccessContinuation<T, R> {
    Task<R> then(T result) throws Exception;
}
