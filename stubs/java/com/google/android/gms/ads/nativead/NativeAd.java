// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead): a loaded native ad
// (texts, icon and one image, no video), made by AdLoader. Once a NativeAdView shows it, the
// impression is reported and a click on its call-to-action view reports a click, through the
// loader's AdListener on the main looper.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private final Image icon;
    private final Image image;

    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        Uri base = new Uri.Builder().scheme("admob").authority(adUnitId).build();
        icon = new Image(new ColorDrawable(Color.BLUE), base.buildUpon().appendPath("icon").build());
        image = new Image(new ColorDrawable(Color.GRAY), base.buildUpon().appendPath("image").build());
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public String getHeadline() {
        return "Ad " + adUnitId;
    }

    public String getStore() {
        return "Google Play";
    }

    public String getBody() {
        return "Native ad of unit " + adUnitId;
    }

    public String getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public MediaContent getMediaContent() {
        return new MediaContent(false);
    }

    // called by NativeAdView.setNativeAd
    void onShown(View callToAction) {
        if (callToAction != null) {
            callToAction.setOnClickListener(v -> {
                if (adListener != null) adListener.onAdClicked();
            });
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdImpression();
        });
    }
}
