/*
 * Stands for an interstitial won by the Facebook interstitial bidder and holds only the mediator,
 * the auction slot and that bidder. It keeps no ad state of its own, so the loaded check reads the
 * mediator, and each load or show request passes this displayer to the mediator with the caller's
 * arguments. The ad id reported is the auction slot id, and the placement is the mediator's
 * interstitial slot id.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;

import java.util.List;

/**
 * Facebook interstitial displayer. Loading and showing go through the mediator's interstitial ad.
 * IsNative is false, so the native methods do nothing and GetNativeData returns null.
 */
public class InterstitialDisplayer implements AdsDisplayerInterstitial {
    private final FacebookMediator mediator;
    private final AdsSlotInterstitial slot;
    private final InterstitialBidder bidder;

    public InterstitialDisplayer(FacebookMediator theMediator, AdsSlotInterstitial theSlot, InterstitialBidder theBidder) {
        mediator = theMediator;
        slot = theSlot;
        bidder = theBidder;
    }

    @Override
    public String GetAdID() {
        // The auction slot's id, not an id from Facebook.
        return slot.GetID();
    }

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }

    @Override
    public String GetPlacement() {
        return mediator.getInterstitialSlotId();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Reads the mediator's loaded state rather than anything held per displayer, so displayers
        // sharing a mediator report the same value.
        return mediator.isInterstitialLoaded();
    }

    @Override
    public AdsNativeData GetNativeData() {
        return null;
    }

    @Override
    public void RequestInterstitial(Context theContext, RequestCallback theListener) {
        // The mediator gets this displayer with the callback, and it is the mediator that answers
        // the callback.
        mediator.requestInterstitial(this, theContext, theListener);
    }

    @Override
    public void ShowInterstitial(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener) {
        // GSAds, the activity and the game's listener all go to the mediator unchanged.
        mediator.showInterstitial(theAds, theMainActivity, theListener, this);
    }

    @Override
    public boolean IsOutofTime() {
        // Always false; expiry is not tracked here.
        return false;
    }

    @Override
    public boolean IsNative() {
        return false;
    }

    @Override
    public void ShowNative(GSAds theAds, Activity theActivity, AdsDisplayInterstitialListener theListener, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable) {

    }

    @Override
    public void OnCloseNative() {

    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {

    }
}
