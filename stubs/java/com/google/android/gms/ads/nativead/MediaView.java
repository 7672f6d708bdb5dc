// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead): the view that plays a
// native ad's video.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }
}
