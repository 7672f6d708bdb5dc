/*
 * Contract between the winner of an interstitial auction and GSAds. The displayer reports the
 * bidder, slot and placement it came from and loads its ad through RequestInterstitial, whose
 * one-shot callback tells completion or failure; only then is it shown. A native displayer also
 * hands its texts back through GetNativeData, is shown into views the game supplies, and is closed
 * with OnCloseNative.
 */
package com.jalnolix.gsads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;

import java.util.List;

/**
 * The won interstitial or native ad. Full-screen ads show through ShowInterstitial, native ones
 * (IsNative) through ShowNative.
 */
public interface AdsDisplayerInterstitial {
	String GetAdID();
	InterstitialBidder GetBidder();
	String GetPlacement();
	AdsSlotInterstitial GetSlot();
	boolean IsInterstitialPrepared();
	AdsNativeData GetNativeData();
	void RequestInterstitial(Context theContext, RequestCallback theListener);
	void ShowInterstitial(GSAds theAds, Activity theActivity, AdsDisplayInterstitialListener theListener);
	boolean IsOutofTime();
	boolean IsNative();
	void ShowNative(GSAds theAds, Activity theActivity, AdsDisplayInterstitialListener theListener, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable);
	void OnCloseNative();
	void OnActivityResult(int theRequestCode, int theResultCode, Intent theData);
}
