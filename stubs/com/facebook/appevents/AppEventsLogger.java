package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's analytics service, which is not rebuilt here: it records nothing.
 */
public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
