package com.jalnolix.gsads.timers;

/**
 * Preset delays of a placement: GAMEPLAY_SMALL uses the gameplay delays, GS_INHOUSE the in-house
 * ones.
 */
public enum AdPlacementStrategy {
	GAMEPLAY_SMALL, GS_INHOUSE
}
