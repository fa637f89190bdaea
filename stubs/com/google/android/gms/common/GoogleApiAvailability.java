package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check, which no registry here serves: Play
 * services are reported available, so the app starts its cast stand-in.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the device.
        return ConnectionResult.SUCCESS;
    }
}
