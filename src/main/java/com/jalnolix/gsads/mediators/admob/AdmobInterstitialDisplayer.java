/*
 * Exposes an Admob interstitial through the AdsDisplayerInterstitial interface. Readiness and the
 * placement key come from the InterstitialMediator, and the ad id comes from the slot. Showing is
 * handed to the integration, which receives both this displayer and the mediator. It never reports
 * itself as native, so the native methods are empty or return null.
 */
package com.jalnolix.gsads.mediators.admob;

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

import java.util.LinkedList;
import java.util.List;

public class AdmobInterstitialDisplayer implements AdsDisplayerInterstitial {
    private AdmobIntegration integration;
    private AdsSlotInterstitial slot;
    private InterstitialBidder bidder;
    private InterstitialMediator interstitial;
    public List<View> clickableViews;

    public AdmobInterstitialDisplayer(AdmobIntegration theIntegration, AdsSlotInterstitial theSlot, InterstitialBidder theBidder, InterstitialMediator theInterstitial)
    {
        interstitial = theInterstitial;
        integration = theIntegration;
        slot = theSlot;
        bidder = theBidder;
        clickableViews = new LinkedList<View>();
    }

    @Override
    public String GetAdID()
    {
        return slot.GetID();
    }

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }

    @Override
    public String GetPlacement()
    {
        // The placement is the mediator's interstitial key, not the slot id that GetAdID returns.
        return interstitial.getInterstitialKey();
    }

    @Override
    public AdsSlotInterstitial GetSlot()
    {
        return slot;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        return interstitial.isLoaded();
    }

    @Override
    public AdsNativeData GetNativeData() {
        return null;
    }

    @Override
    public void RequestInterstitial(Context theContext, RequestCallback theListener)
    {
        // Completes at once without loading anything. Loading happens in the mediator, and the
        // bidder only reports a bid after the mediator is loaded.
        theListener.OnRequestCompleted();
    }

    @Override
    public void ShowInterstitial(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener)
    {
        // Passes this displayer and the mediator so the integration can show that specific
        // interstitial and report back through the listener.
        integration.showInterstitial(theAds, theMainActivity, theListener, this, interstitial);
    }

    @Override
    public boolean IsOutofTime() {
        // This displayer never reports itself as expired.
        return false;
    }

    @Override
    public boolean IsNative()
    {
        return false;
    }

    @Override
    public void ShowNative(GSAds theAds, Activity theActivity, AdsDisplayInterstitialListener theListener, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable) {

    }

    @Override
    public void OnCloseNative() {

    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData)
    {

    }
}
