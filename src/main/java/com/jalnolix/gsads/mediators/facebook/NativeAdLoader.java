/*
 * Run on the UI thread, it creates the mediator's NativeAd and a NativeListener bound to this
 * loader, then marks native ads ready.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;

import com.facebook.ads.NativeAd;

class NativeAdLoader implements Runnable {
    final FacebookMediator mediator;
    final Activity activity;

    NativeAdLoader(final FacebookMediator theMediator, final Activity theActivity) {
        mediator = theMediator;
        activity = theActivity;
    }

    @Override
    public void run() {
        mediator.nativeAd = new NativeAd(activity, mediator.nativeSlotId);
        mediator.nativeAdListener = new NativeListener (this);
        mediator.nativeReady = true;
    }
}
