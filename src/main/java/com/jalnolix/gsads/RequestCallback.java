package com.jalnolix.gsads;

/**
 * One-shot result of preparing an ad: exactly one of the two methods is called per request.
 */
public interface RequestCallback {
    void OnRequestCompleted();
    void OnRequestFailed(String theReason);
}
