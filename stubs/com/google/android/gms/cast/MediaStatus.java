package com.google.android.gms.cast;

import java.util.List;

/** Stand-in for the cast framework's MediaStatus: the receiver's queue and its current item. */
public class MediaStatus {
    public static final int REPEAT_MODE_REPEAT_OFF = 0;

    private final List<MediaQueueItem> queueItems;
    private final int currentItemId;

    public MediaStatus(List<MediaQueueItem> queueItems, int currentItemId) {
        this.queueItems = queueItems;
        this.currentItemId = currentItemId;
    }

    public List<MediaQueueItem> getQueueItems() {
        return queueItems;
    }

    public int getCurrentItemId() {
        return currentItemId;
    }
}
