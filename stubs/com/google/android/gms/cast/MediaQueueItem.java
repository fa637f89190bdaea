/*
 * Autoplay and preload time set through the builder can't be read back here, unlike the cast
 * library's MediaQueueItem, which has getAutoplay and getPreloadTime.
 */
package com.google.android.gms.cast;

/**
 * Stand-in for the cast framework's MediaQueueItem: one entry of a receiver's queue. The receiver
 * gives each item it loads an item id.
 */
public class MediaQueueItem {
    public static final int INVALID_ITEM_ID = 0;

    private final MediaInfo media;
    private int itemId = INVALID_ITEM_ID;
    private boolean autoplay;
    private double preloadTime;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media);
        }

        public Builder(MediaQueueItem queueItem) {
            this(queueItem.media);
            item.itemId = queueItem.itemId;
            item.autoplay = queueItem.autoplay;
            item.preloadTime = queueItem.preloadTime;
        }

        public Builder setAutoplay(boolean autoplay) {
            item.autoplay = autoplay;
            return this;
        }

        public Builder setPreloadTime(double preloadTime) {
            item.preloadTime = preloadTime;
            return this;
        }

        public Builder clearItemId() {
            item.itemId = INVALID_ITEM_ID;
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
