package com.jalnolix.gsservices.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a background thread as soon as it is created. Tasks may block for a long time
 * (polling), so each gets its own pooled thread rather than a place in one serial queue.
 */
public class GSAsync {
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public GSAsync(final Runnable theTask) {
        mExecutor.execute(() -> {
            try {
                theTask.run();
            } catch (Exception e) {
                GSLogger.e("GSAsync: task failed: " + e.getMessage());
            }
        });
    }
}
