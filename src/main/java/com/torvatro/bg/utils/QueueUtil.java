/*
 * Copies Cast queue items into new arrays, each rebuilt through its builder with the item ID
 * cleared. rebuildQueueAndAppend can add one more item at the end, and that item is not rebuilt,
 * so it keeps any ID it has.
 */
package com.torvatro.bg.utils;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class QueueUtil {
    public static MediaQueueItem[] rebuildQueue(List<MediaQueueItem> queueItems) {
        // An empty list gives null, not an empty array.
        if (queueItems == null || queueItems.isEmpty()) return null;

        MediaQueueItem[] queue = new MediaQueueItem[queueItems.size()];
        for (int i = 0; i < queueItems.size(); i++)
            queue[i] = rebuildQueueItem(queueItems.get(i));

        return queue;
    }

    public static MediaQueueItem[] rebuildQueueAndAppend(List<MediaQueueItem> queueItems, MediaQueueItem mediaQueueItem) {
        if (queueItems == null || queueItems.isEmpty()) {
            // With no existing items the result holds just the given item.
            return new MediaQueueItem[] { mediaQueueItem };
        } else {
            MediaQueueItem[] queue = new MediaQueueItem[queueItems.size() + 1];
            for (int i = 0; i < queueItems.size(); i++) {
                queue[i] = rebuildQueueItem(queueItems.get(i));
            }
            queue[queueItems.size()] = mediaQueueItem;
            return queue;
        }
    }

    public static MediaQueueItem rebuildQueueItem(MediaQueueItem queueItem) {
        return new MediaQueueItem.Builder(queueItem).clearItemId().build();
    }
}
