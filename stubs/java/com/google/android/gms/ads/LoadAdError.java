// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the error of a failed load
// (codes AdRequest.ERROR_CODE_*).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
