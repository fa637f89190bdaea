package com.google.android.gms.cast.framework;

/** Stand-in for the cast framework's session listener: told when a session starts and ends. */
public interface SessionManagerListener {
    void onSessionStarted(CastSession session);

    void onSessionEnded(CastSession session);
}
