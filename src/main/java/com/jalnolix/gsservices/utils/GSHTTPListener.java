package com.jalnolix.gsservices.utils;

public interface GSHTTPListener {
    void OnSuccess(String theResult);
    void OnError(String theReason);
}
