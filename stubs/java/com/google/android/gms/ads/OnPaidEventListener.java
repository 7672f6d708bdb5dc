// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): revenue of an impression. The
// stand-in earns nothing, so it never calls this.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
