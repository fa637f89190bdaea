package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Stand-in for the AdWords usage reporter, an ad service that is not rebuilt here: it reports
 * nothing.
 */
public class AdWordsAutomatedUsageReporter {
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
