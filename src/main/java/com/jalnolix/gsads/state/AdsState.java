package com.jalnolix.gsads.state;

/**
 * Load state of a network integration. The names show up in bid failure reasons.
 */
public enum AdsState {
	NONE, INITING, LOADING, HAS_VIDEO, NO_FILL, ERROR_LOAD, FAILED_TO_INIT
}
