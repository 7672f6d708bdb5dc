package com.jalnolix.gsservices;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's advertising id, read from the system's secure settings ("advertising_id"). The
 * result is false when the device has none.
 */
public class AdvertisingIDProvider {
    private final String mAdvertisingID;

    public AdvertisingIDProvider(Context theContext) {
        mAdvertisingID = Settings.Secure.getString(theContext.getContentResolver(), "advertising_id");
    }

    public boolean GetResult() {
        return mAdvertisingID != null && !mAdvertisingID.isEmpty();
    }

    public String GetAdvertisingID() {
        return mAdvertisingID;
    }
}
