// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks): the listener
// called once a Task is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
