/*
 * Presents an Admob native ad through the interstitial displayer interface. RequestInterstitial
 * copies the headline, store, body, call to action and icon URL of the integration's current
 * native ad into AdsNativeData and keeps that ad. Callers then read GetNativeData and call
 * ShowNative, which hands the caller's view slots to the integration. OnCloseNative tells the
 * integration this displayer is done. GetNativeData returns null until RequestInterstitial has
 * run, and ShowInterstitial does nothing.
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
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.LinkedList;
import java.util.List;

public class AdmobNativeDisplayer implements AdsDisplayerInterstitial {
    private final AdmobIntegration integration;
    private final AdsSlotInterstitial slot;
    private final InterstitialBidder bidder;
    /**
     * Set by RequestInterstitial to the ad its data was copied from.
     */
    public NativeAd nativeAd;
    private AdsNativeData nativeData;
    public List<View> views;

    public AdmobNativeDisplayer(AdmobIntegration theIntegration, AdsSlotInterstitial theSlot, InterstitialBidder theBidder)
    {
        integration = theIntegration;
        slot = theSlot;
        bidder = theBidder;
        nativeData = null;
        views = new LinkedList<View>();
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
    public AdsNativeData GetNativeData() {
        // Null until RequestInterstitial has finished.
        return nativeData;
    }

    @Override
    public String GetPlacement()
    {
        // The placement is the integration's native key, shared by every native displayer that
        // uses it.
        return integration.getNativeKey();
    }

    @Override
    public AdsSlotInterstitial GetSlot()
    {
        return slot;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Reads the same native-loaded state that AdmobNativeBidder polled before bidding.
        return integration.isNativeLoaded();
    }

    @Override
    public void RequestInterstitial(Context theContext, RequestCallback theListener)
    {
        // Expects a loaded native ad with an icon. A null ad or a missing icon throws before
        // OnRequestCompleted is called.
        NativeAd nativeAd = integration.getNativeAd();
        AdsNativeData adsNativeData = new AdsNativeData();
        adsNativeData.mAdTitle = nativeAd.getHeadline();
        // The store name goes into the social-context field.
        adsNativeData.mAdSocialContext = nativeAd.getStore();
        adsNativeData.mAdBody = nativeAd.getBody();
        adsNativeData.mAdCallToAction = nativeAd.getCallToAction();
        // The icon is passed on as a URI string, which the display side reads from mAdIconURL.
        adsNativeData.mAdIconURL = nativeAd.getIcon().getUri().toString();

        // The data is stored before the listener is called, so the completion callback can already
        // read it through GetNativeData.
        setNativeData(adsNativeData);

        // Keeps the same ad instance the data was copied from, rather than fetching it again
        // later.
        this.nativeAd = nativeAd;
        theListener.OnRequestCompleted();
    }

    @Override
    public void ShowInterstitial(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener)
    {

    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    public void setNativeData(AdsNativeData theData)
    {
        nativeData = theData;
    }

    @Override
    public boolean IsNative()
    {
        return true;
    }

    @Override
    public void ShowNative(GSAds theAds, Activity theActivity, AdsDisplayInterstitialListener theListener, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable)
    {
        // Hands this displayer, the icon, ad-choice and media containers, and the clickable views
        // to the integration, which does the rendering.
        integration.showNative(theActivity, theListener, this, theIconPlace, theAdChoicePlace, theMediaPlace, theClickable);
    }

    @Override
    public void OnCloseNative()
    {
        // Lets the integration know this displayer's native ad is finished.
        integration.onNativeFinished(this);
    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData)
    {

    }
}
