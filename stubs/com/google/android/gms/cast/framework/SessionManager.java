package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cast framework's SessionManager: at most one session, with the stand-in
 * receiver, started and ended from the route button.
 */
public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        listeners.add(listener);
    }

    /** What a tap on the route button does: connects to the receiver, or disconnects from it. */
    void toggleSession() {
        CastSession session = currentSession;
        if (session == null) {
            currentSession = new CastSession();
            for (SessionManagerListener listener : listeners) {
                // Only started and ended fire; Cast also reports starting and ending.
                listener.onSessionStarted(currentSession);
            }
        } else {
            session.end();
            currentSession = null;
            for (SessionManagerListener listener : listeners) {
                listener.onSessionEnded(session);
            }
        }
    }
}
