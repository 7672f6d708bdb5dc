package com.jalnolix.gsads.state;

public class FailureInjector {
	public enum TestFailure { WORK_FINE, AUCTION_FAIL_TIMEOUT, AUCTION_FAIL_NETWORK, FAIL_VIDEO_PLAY	};
	
	// Failure forced for testing; WORK_FINE means no forced failure
	private static TestFailure forcedFailure = TestFailure.WORK_FINE;
		
	/**
	 * Throws only when thePlace equals forcedFailure. With WORK_FINE, calls for real places never
	 * throw.
	 */
	static public void maybeFail(TestFailure thePlace) throws Exception {
		if (thePlace == forcedFailure) {			
			throw new Exception("Failed due to test: " + thePlace);
		}
	}

}
