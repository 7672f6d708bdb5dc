package com.jalnolix.gsads.rewarded;

/**
 * Implemented by the app to follow a shown video. OnVideoFinished means the reward is earned.
 */
public interface AdsDisplayListener {
	void OnVideoStarted();

	void OnVideoFinished();

	void OnVideoCancelled();

	void OnVideoFailed(String theReason);
}
