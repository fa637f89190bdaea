/*
 * Keeps a local copy of the cast receiver's queue as one shared instance. The constructor listens
 * for session start and end, and attaches at once if a session is already connected. Attaching
 * adds a listener on the session's media client and syncs immediately. Each sync replaces the copy
 * and marks it attached, while a session end only marks it detached and keeps the items. The
 * single registered listener hears every change, and getItems hands out a copy.
 */
package com.torvatro.bg.utils;

import android.content.Context;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors the queue that the cast receiver reports. When the session ends the last queue is kept,
 * detached, until a receiver reports a queue of its own again.
 */
public class QueueDataProvider {
    public interface OnQueueDataChangedListener {
        void onQueueDataChanged();
    }

    private static QueueDataProvider mInstance;

    private final List<MediaQueueItem> mQueue = new ArrayList<>();
    private boolean mDetachedQueue = true;
    private OnQueueDataChangedListener mListener;

    private QueueDataProvider(Context context) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        sessionManager.addSessionManagerListener(new SessionManagerListener() {
            @Override
            public void onSessionStarted(CastSession session) {
                // Each started session's client gets a new listener; listeners added to earlier
                // clients are not removed here.
                attach(session.getRemoteMediaClient());
            }

            @Override
            public void onSessionEnded(CastSession session) {
                mDetachedQueue = true;
                notifyChanged();
            }
        });
        // Covers a session connected before this instance existed, which onSessionStarted would
        // not report.
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null && session.isConnected()) {
            attach(session.getRemoteMediaClient());
        }
    }

    /**
     * synchronized makes concurrent first calls create one instance. The application context keeps
     * the static instance from holding an activity.
     */
    public static synchronized QueueDataProvider getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QueueDataProvider(context.getApplicationContext());
        }
        return mInstance;
    }

    private void attach(final RemoteMediaClient client) {
        client.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onQueueStatusUpdated() {
                syncWithRemoteQueue(client);
            }
        });
        syncWithRemoteQueue(client);
    }

    /** An empty receiver queue leaves a detached queue as it is. */
    private void syncWithRemoteQueue(RemoteMediaClient client) {
        MediaStatus status = client.getMediaStatus();
        // A missing status or an empty queue changes nothing, so after a session ends the old
        // items stay until a receiver reports a non-empty queue.
        if (status == null || status.getQueueItems().isEmpty()) return;
        // The copy is replaced whole, never merged.
        mQueue.clear();
        mQueue.addAll(status.getQueueItems());
        mDetachedQueue = false;
        notifyChanged();
    }

    private void notifyChanged() {
        // Changes made before a listener is set are not replayed to it.
        if (mListener != null) {
            mListener.onQueueDataChanged();
        }
    }

    public void setOnQueueDataChangedListener(OnQueueDataChangedListener listener) {
        mListener = listener;
    }

    public boolean isQueueDetached() {
        return mDetachedQueue;
    }

    public int getCount() {
        return mQueue.size();
    }

    public List<MediaQueueItem> getItems() {
        // A copy, so callers cannot change mQueue and the list does not change under them.
        return new ArrayList<>(mQueue);
    }
}
