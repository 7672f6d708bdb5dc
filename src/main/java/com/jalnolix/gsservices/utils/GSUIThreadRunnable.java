package com.jalnolix.gsservices.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a task to the main (UI) thread after a delay in milliseconds, as soon as it is created.
 */
public class GSUIThreadRunnable {
    public GSUIThreadRunnable(Runnable theTask, int theDelayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(theTask, theDelayMs);
    }
}
