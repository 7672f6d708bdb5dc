package com.jalnolix.gsservices.utils;

import java.util.LinkedList;
import java.util.List;

/**
 * Between StartBatching and EndBatching on one thread, the asynchronous requests that thread
 * makes are held back and then all released together, so that they go out at the same moment.
 */
public class GSHTTPBatching {
    private static final ThreadLocal<List<Runnable>> mHeld = new ThreadLocal<>();

    public static void StartBatching() {
        if (mHeld.get() == null)
            mHeld.set(new LinkedList<>());
    }

    public static void EndBatching() {
        List<Runnable> released = mHeld.get();
        mHeld.remove();

        if (released != null) {
            for (Runnable request : released)
                new GSAsync(request);
        }
    }

    static void Submit(Runnable theRequest) {
        List<Runnable> held = mHeld.get();

        if (held != null)
            held.add(theRequest);
        else
            new GSAsync(theRequest);
    }
}
