package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in for the cast framework's CastContext, which no registry here serves. The Chromecast
 * is a device: this stand-in knows one receiver, reached through its SessionManager.
 */
public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    /**
     * Ignores context; needs no options provider.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
