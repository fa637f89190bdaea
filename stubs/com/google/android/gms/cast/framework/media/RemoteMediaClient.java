package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the cast framework's RemoteMediaClient: the stand-in receiver's player. It keeps
 * the queue it is given, gives the items ids, plays from the start index and tells its listeners.
 */
public class RemoteMediaClient {
    public interface Listener {
        default void onStatusUpdated() {
        }

        default void onMetadataUpdated() {
        }

        default void onQueueStatusUpdated() {
        }

        default void onPreloadStatusUpdated() {
        }

        default void onSendingRemoteMediaRequest() {
        }

        default void onAdBreakStatusUpdated() {
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private MediaStatus mediaStatus;
    private int nextItemId = 1;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Synchronous, ignores repeatMode and customData; Cast returns a PendingResult.
     */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        for (MediaQueueItem item : items) {
            // Ids set locally; Cast's receiver assigns them.
            item.setItemId(nextItemId++);
        }
        mediaStatus = new MediaStatus(Arrays.asList(items), items[startIndex].getItemId());
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSendingRemoteMediaRequest();
            listener.onQueueStatusUpdated();
            listener.onStatusUpdated();
        }
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** The media of the item playing, or null before a queue is loaded. */
    public MediaInfo getMediaInfo() {
        if (mediaStatus == null) return null;
        for (MediaQueueItem item : mediaStatus.getQueueItems()) {
            if (item.getItemId() == mediaStatus.getCurrentItemId()) return item.getMedia();
        }
        return null;
    }
}
