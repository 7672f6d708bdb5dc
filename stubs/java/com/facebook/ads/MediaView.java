// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the view that shows a native ad's
// media or icon.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }
}
