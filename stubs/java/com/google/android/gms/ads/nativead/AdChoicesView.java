// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead): the AdChoices badge of
// a native ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context) {
        super(context);
    }
}
