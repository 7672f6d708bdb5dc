/*
 * Stands for a native ad won by the Facebook native bidder and carries the state of that one ad:
 * the texts set after loading, plus package-visible fields for the NativeAd and its views.
 * Loading, the loaded check, showing and removal are all delegated to the mediator with this
 * displayer as the argument. The ad id reported is the auction slot id, and the placement is the
 * mediator's native slot id.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;

import java.util.List;

/**
 * Facebook native displayer. NativeListener hands it the loaded ad and its texts; the mediator
 * creates the views in showNativeAd and removes them in removeNativeViews. ShowInterstitial does
 * nothing, and display goes through ShowNative.
 */
public class NativeDisplayer implements AdsDisplayerInterstitial {
    private final FacebookMediator mediator;
    private final AdsSlotInterstitial slot;
    private final InterstitialBidder bidder;
    private AdsNativeData nativeData;

    /**
     * Package-visible so classes of this package can set and clear them; they are null until set.
     */
    NativeAd nativeAd;
    MediaView mediaView;
    AdOptionsView adOptionsView;
    MediaView iconView;

    public NativeDisplayer(FacebookMediator theMediator, AdsSlotInterstitial theSlot, InterstitialBidder theBidder) {
        mediator = theMediator;
        slot = theSlot;
        bidder = theBidder;
        // Null until setNativeData is called, so GetNativeData returns null before then.
        nativeData = null;
    }

    @Override
    public String GetAdID() {
        return slot.GetID();
    }

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }

    @Override
    public AdsNativeData GetNativeData() {
        return nativeData;
    }

    public void setNativeData(AdsNativeData theData) {
        nativeData = theData;
    }

    @Override
    public String GetPlacement() {
        return mediator.getNativeSlotId();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Uses the mediator's native loaded state, not any field of this displayer.
        return mediator.isNativeAdLoaded();
    }

    @Override
    public void RequestInterstitial(Context theContext, RequestCallback theListener) {
        // The mediator loads the native ad for this displayer and answers theListener.
        mediator.requestNativeAd(this, theContext, theListener);
    }

    @Override
    public void ShowInterstitial(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener) {

    }

    @Override
    public boolean IsOutofTime() {
        // Always false; expiry is not tracked here.
        return false;
    }

    @Override
    public boolean IsNative() {
        return true;
    }

    @Override
    public void ShowNative(GSAds theAds, Activity theActivity, AdsDisplayInterstitialListener theListener, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable) {
        // Every placement view and the clickable list go to the mediator unchanged, together with
        // GSAds and the game's listener.
        mediator.showNativeAd(theAds, theActivity, theListener, this, theIconPlace, theAdChoicePlace, theMediaPlace, theClickable);
    }

    @Override
    public void OnCloseNative() {
        // Closing hands this displayer to the mediator so that its views are taken down.
        mediator.removeNativeViews(this);
    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {

    }
}
