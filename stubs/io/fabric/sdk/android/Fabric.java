package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no registry here serves. Its only kit here is the Crashlytics
 * stand-in, which needs no start.
 */
public class Fabric {
    /**
     * Starts nothing.
     */
    public static void with(Context context, Object... kits) {
    }
}
