package com.jalnolix.gsads.mediators.gs;

/**
 * States of InhouseCache.
 */
public enum CacheState {
    INITED,
    LOADING,
    READY,
    FAILED
}
