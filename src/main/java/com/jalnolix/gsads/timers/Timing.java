package com.jalnolix.gsads.timers;

/**
 * The wait in seconds before one view of a placement.
 */
public class Timing {
	public int seconds;

	public Timing() {
		seconds = 0;
	}
}
