// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the media of a native ad.
package com.google.android.gms.ads;

public class MediaContent {
    private final boolean hasVideo;

    public MediaContent(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }
}
